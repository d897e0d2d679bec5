/*
 * Launches the app on the data folder named by the data system property, or stubs/data by default,
 * and takes its first screen. It prints the screen's class, its title and the visible buttons and
 * texts found by describe. The host is closed even if a step fails.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here: the stand-in server on the data folder named by the property data
 * (stubs/data unless another is named), the app from its launcher under Robolectric, then prints
 * what the first screen shows. Run: mvn -q -B test -Dtest=StartApp -Ddata=stubs/data
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(new File(System.getProperty("data", "stubs/data")));
        try {
            host.launch();
            Activity screen = host.next();
            // A ZoneActivity shows its title in the support action bar, while other screens use
            // the activity title.
            CharSequence title = screen instanceof ZoneActivity ? ((ZoneActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
            StringBuilder shown = new StringBuilder("screen: " + screen.getClass().getSimpleName() + "\ntitle: " + title + "\n");
            describe(screen.findViewById(android.R.id.content), shown);
            System.out.print(shown);
        } finally {
            host.close();
        }
    }

    /**
     * Walks the visible tree depth first, and an invisible or gone view hides its whole subtree.
     * Button is tested before TextView because a Button is a TextView, and empty texts are
     * skipped. A WebView is a ViewGroup, so one that never had loadDataWithBaseURL falls through
     * to its children. One that did is printed as its HTML turned into plain, trimmed text.
     */
    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            shown.append("button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            shown.append("text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            shown.append("text: ").append(Html.fromHtml(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).toString().trim()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
