/*
 * Runs the app from its launcher against the server answering from stubs/data. It checks the start
 * screen, navigation and back, login, results, and the two error pages. Each test launches the app
 * itself, then reads the screens host.next returns, the server's request log through request, and
 * the HTML loaded into WebViews through html. Exits are checked through the services the host saw
 * stopped.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.gui.templates.TemplateLoginViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateLogoResultsViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateResultsViewActivity;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.voip.PhoneService;

/**
 * The app from its launcher against the stand-in server answering from stubs/data: the start
 * (login) screen, navigation, login, results, the error pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneScreensTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        // Only builds the host, and each test decides when to launch. The offline test needs this
        // because it launches twice.
        host = new AppHost(new File("stubs/data"));
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    private static String html(Activity screen, int id) {
        // Reads the HTML from the last loadDataWithBaseURL call on that WebView, so the view must
        // already have loaded data.
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The last request the server received that holds the text.
     */
    private String request(String text) {
        // Keeps the last matching request and starts from an empty string, so a contains check
        // fails cleanly when nothing matched.
        String found = "";
        for (String request : host.server.received) {
            found = request.contains(text) ? request : found;
        }
        return found;
    }

    private TemplateLoginViewActivity login() throws Exception {
        host.launch();
        return (TemplateLoginViewActivity) host.next();
    }

    /**
     * Types the password and fires IME_ACTION_DONE, as the keyboard's done key would, then returns
     * the screen shown for the answer.
     */
    private Activity submit(TemplateLoginViewActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        return host.next();
    }

    @Test
    public void theLauncherShowsProgressThenTheStartTemplatesScreen() throws Exception {
        Activity welcome = host.launch();
        // The welcome screen's root layout ends with its progress bar while the start template
        // loads.
        ViewGroup shown = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getChildAt(shown.getChildCount() - 1) instanceof ProgressBar);

        TemplateLoginViewActivity login = (TemplateLoginViewActivity) host.next();
        assertTrue(welcome.isFinishing());
        assertEquals("ui.start", login.template.id);
        assertEquals("FNB Zone", login.getSupportActionBar().getTitle());
        assertTrue(html(login, R.id.instruction).contains("Enter your password"));
        assertEquals("Login", ((TextView) login.findViewById(R.id.taskbar_right)).getText());
        assertEquals("© 2026 Zone stand-in", ((TextView) login.findViewById(R.id.copyright)).getText().toString());

        ViewGroup tabs = (ViewGroup) login.findViewById(R.id.drawer_tabs);
        assertEquals("Accounts", ((TextView) tabs.getChildAt(1)).getText());
        tabs.getChildAt(1).performClick();
        assertEquals("ui.accounts", ((ZoneActivity) host.next()).template.id);
    }

    @Test
    public void navigateFetchesTheTemplateBackGoesBackAndADoubleBackExits() throws Exception {
        TemplateLoginViewActivity login = login();
        login.findViewById(R.id.extra_button).performClick();
        Activity about = host.next();
        // The fetch of ui.about names start, the template it was opened from, as its parent.
        assertTrue(request("<key id=\"ui.about\"").contains("<parent id=\"start\""));
        assertTrue(about instanceof TemplateLogoResultsViewActivity);
        assertTrue(login.isFinishing());

        about.onBackPressed();
        Activity back = host.next();
        assertEquals("ui.start", ((ZoneActivity) back).template.id);

        // The first back only warns with a toast. The second back finishes the screen and stops CM
        // and PhoneService.
        back.onBackPressed();
        assertFalse(back.isFinishing());
        assertEquals("Please press back again to exit", ShadowToast.getTextOfLatestToast());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertTrue(host.stoppedServices().containsAll(Arrays.asList(CM.class.getName(), PhoneService.class.getName())));
    }

    @Test
    public void loginSubmitsThePasswordAndShowsTheAnswerThenTheMenuExits() throws Exception {
        Activity welcome = submit(login(), "secret");
        String logon = request("type=\"fester.authentication.logon\"");
        // The message argument shows the whole logon request when either part is missing.
        assertTrue(logon, logon.contains("<key id=\"ui.start\"") && logon.contains("<form key=\"password\" value=\"secret\""));
        assertEquals("ui.welcome", ((ZoneActivity) welcome).template.id);

        shadowOf(welcome).clickMenuItem(R.id.exit);
        assertTrue(welcome.isFinishing());
        assertTrue(host.stoppedServices().containsAll(Arrays.asList(CM.class.getName(), PhoneService.class.getName())));
    }

    @Test
    public void resultsShowInstructionContentAndTheIconWhenTheServerSendsIt() throws Exception {
        Activity results = submit(login(), "secret");
        assertTrue(results instanceof TemplateResultsViewActivity);
        assertTrue(html(results, R.id.instruction).contains("You are logged in."));
        assertTrue(html(results, R.id.content).contains("Your accounts are up to date."));
        ImageView icon = (ImageView) results.findViewById(R.id.icon);
        // No icon is drawn until an icons answer arrives, so the test asks for it by hand and then
        // waits.
        assertNull(icon.getDrawable());

        host.zone.sendRequest("icons", "fester.icons.get", new Parent(""));
        AppHost.waitFor(() -> icon.getDrawable() != null);
    }

    @Test
    public void aLaterStartWithTheServerGoneShowsTheWelcomeErrorPageWithTheServersNumberWhoseCloseExits() throws Exception {
        login();
        // CM is destroyed and the server stopped so the next launch cannot connect.
        host.cm.destroy();
        host.server.stop();
        // retryDelays is private and static, so it is reached by reflection and zeroed in place to
        // make CM's retries run without waiting. A copy is kept and written back in finally,
        // because every later CM reads the same array.
        Field field = CM.class.getDeclaredField("retryDelays");
        field.setAccessible(true);
        long[] delays = (long[]) field.get(null);
        long[] kept = delays.clone();
        Arrays.fill(delays, 0L);
        try {
            host.launch();
            Activity error = host.next();
            assertTrue(error instanceof ZoneWelcomeErrorActivity);
            assertEquals("Unable to connect", ((TextView) error.findViewById(R.id.heading)).getText());
            assertTrue(html(error, R.id.webpage).contains("or call 0860 123 456."));

            error.findViewById(R.id.close).performClick();
            assertTrue(error.isFinishing());
            assertTrue(host.stoppedServices().contains(CM.class.getName()));
        } finally {
            System.arraycopy(kept, 0, delays, 0, kept.length);
        }
    }

    @Test
    public void aServerErrorOpensTheErrorPageWhichReturns() throws Exception {
        login().findViewById(R.id.extra_button).performClick();
        ZoneActivity about = (ZoneActivity) host.next();
        // An unknown request type has no answer file, so the server replies with an error that the
        // app shows as ZoneErrorPage.
        host.zone.sendRequest("tag", "fester.unknown", new Parent(""));
        Activity page = host.next();
        assertTrue(page instanceof ZoneErrorPage);
        assertFalse(page.isFinishing());
        assertEquals("Error", ((TextView) page.findViewById(R.id.heading)).getText());
        assertTrue(html(page, R.id.webpage).contains("no file for fester.unknown"));

        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The page's result is handed to the about screen directly. Afterwards the shared
        // errorPageShowing flag must be clear.
        about.onActivityResult(1001, Activity.RESULT_OK, null);
        assertFalse(ZoneActivity.errorPageShowing.get());
    }
}
