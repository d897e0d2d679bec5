package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.PopupTemplateDialog;
import za.co.selvevo.connect.ghana.gui.templates.TemplateGraphLandscapeViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateHTML5ViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateLogoResultsViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateNewsViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateVideoViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateWebViewActivity;
import za.co.selvevo.connect.ghana.gui.widget.video.VideoView;

/**
 * The content screens from the app's start against the stand-in server answering from
 * stubs/data: web, an external application, HTML5, video, news, the share graph and the popup template.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private AppHost host;
    /**
     * The first screen after launch; every test opens its screen from here.
     */
    private ZoneActivity login;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
        host.launch();
        login = (ZoneActivity) host.next();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * The screen a NAVIGATE tap on the start screen opens.
     */
    private Activity open(String uiid, String parent) throws Exception {
        // The parent is sent along with the ui id; the share graph tests show a different parent
        // changing the server's answer.
        login.onClick(null, "NAVIGATE", uiid, parent);
        return host.next();
    }

    private boolean requested(String uiid, String parent) {
        for (String request : host.server.received) {
            // A request matches when it holds both the key element with the ui id and the parent
            // element with the parent.
            if (request.contains("<key id=\"" + uiid + "\"") && request.contains("<parent id=\"" + parent + "\"")) {
                return true;
            }
        }
        return false;
    }

    private static int shown(Activity screen) {
        // The switcher child index: 0 for loading, 1 for the page and 2 for the error, as
        // loadsWithItsStates asserts.
        return ((ViewAnimator) screen.findViewById(R.id.switcher)).getDisplayedChild();
    }

    private static String html(Activity screen, int id) {
        // The error views get their content through loadDataWithBaseURL, so the data of that last
        // call is the HTML shown.
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The web page of a web screen that loaded the url: its loading, page and error states as
     * its client is told of the load (the finish that follows an error keeps the error).
     */
    private static WebView loadsWithItsStates(Activity screen, String url) {
        WebView page = (WebView) screen.findViewById(R.id.webpage);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Before any client callback the switcher already shows child 0, loading.
        assertEquals(0, shown(screen));
        WebViewClient client = page.getWebViewClient();
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        assertEquals(1, shown(screen));
        // A new start goes back to loading even after a page was shown.
        client.onPageStarted(page, url, null);
        assertEquals(0, shown(screen));
        // The error, then the finish that follows it, must leave the error child showing, not the
        // page.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(page, url);
        assertEquals(2, shown(screen));
        // The error HTML names the url and carries the description passed to onReceivedError.
        assertTrue(html(screen, R.id.error_title).contains(url + " could not be shown"));
        assertTrue(html(screen, R.id.error_message).contains("net::ERR_NAME_NOT_RESOLVED"));
        return page;
    }

    @Test
    public void anExternalApplicationTemplateOpensItsUrlInTheApplicationThatHandlesIt() throws Exception {
        // An external application template opens no screen of the app, so the started intent is
        // polled directly instead of through host.next.
        login.onClick(null, "NAVIGATE", "ui.external", "start");
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(host.zone).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("https://www.example.org/zone/branchfinder", started[0].getDataString());
        // No dialog of fetchMode's kind is left on the login screen, and the login screen is not
        // finished.
        assertEquals(null, shadowOf(login).getDialogById(ZoneActivity.fetchMode.kind));
        assertFalse(login.isFinishing());
    }

    @Test
    public void theWebViewLoadsTheUrlAndShowsLoadingThenThePageOrTheError() throws Exception {
        Activity web = open("ui.web", "start");
        assertTrue(web instanceof TemplateWebViewActivity);
        loadsWithItsStates(web, "https://www.example.org/zone/branches");
    }

    @Test
    public void theHtml5ViewLoadsTheUrlWithItsOptionsAndRunsAJavaScriptButton() throws Exception {
        Activity html5 = open("ui.html5", "start");
        assertTrue(html5 instanceof TemplateHTML5ViewActivity);
        WebView page = loadsWithItsStates(html5, "https://www.example.org/zone/calculator");
        // The HTML5 screen turns on JavaScript and the wide view port and hides the action bar.
        assertTrue(page.getSettings().getJavaScriptEnabled() && page.getSettings().getUseWideViewPort());
        assertFalse(((ZoneActivity) html5).getSupportActionBar().isShowing());

        html5.findViewById(R.id.taskbar_right).performClick();
        // The button's script is run by loading it as a javascript: url into the same page.
        assertEquals("javascript:calculate()", shadowOf(page).getLastLoadedUrl());
    }

    private VideoView playVideo(Activity video, boolean playable) {
        String url = "https://www.example.org/zone/welcome.mp4";
        if (playable) {
            // The media info gives the url 60000 ms of length and no preparation delay; without it
            // the shadow player has nothing for the url, which is the unplayable case.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        VideoView view = (VideoView) video.findViewById(R.id.movie);
        SurfaceHolder holder = view.getHolder();
        // Robolectric never creates the surface, so each callback the view registered is told of
        // it by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return view;
    }

    @Test
    public void theVideoViewPlaysTheTemplatesVideoOverTheScreenAndBackFinishesIt() throws Exception {
        Activity video = open("ui.video", "start");
        assertTrue(video instanceof TemplateVideoViewActivity);
        // The video plays over the login screen, which stays unfinished.
        assertFalse(login.isFinishing());
        VideoView view = playVideo(video, true);
        // Polled, because playing may begin only after this call returns.
        AppHost.waitFor(view::isPlaying);

        video.onBackPressed();
        assertTrue(video.isFinishing());
    }

    @Test
    public void aVideoThatCannotBePlayedClosesTheScreen() throws Exception {
        Activity video = open("ui.video", "start");
        playVideo(video, false);
        // With no media info the screen is expected to close itself.
        AppHost.waitFor(video::isFinishing);
    }

    @Test
    public void newsShowsItsItemsGroupedAndSortedAndATapOpensTheItemsTemplate() throws Exception {
        Activity news = open("ui.news", "start");
        assertTrue(news instanceof TemplateNewsViewActivity);
        ViewGroup items = (ViewGroup) news.findViewById(R.id.news);
        // Rows in display order; null marks a row with neither a lefttext nor a title view, and
        // that row at index 4 is the one the popup test taps.
        String[] expected = {"Offers", "Car finance", "Home loans", "Alerts", null, "More", "Tips", "New app"};
        assertEquals(expected.length, items.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            View item = items.getChildAt(i);
            // A row is read from lefttext when it has one, and from title otherwise.
            TextView text = (TextView) item.findViewById(item.findViewById(R.id.lefttext) != null ? R.id.lefttext : R.id.title);
            assertEquals(expected[i], text == null ? null : text.getText().toString());
        }
        assertEquals("This week", ((TextView) items.getChildAt(0).findViewById(R.id.righttext)).getText());

        // Tapping row 1, Car finance, is expected to open its template and send the server
        // ui.about with parent news.
        items.getChildAt(1).performClick();
        assertTrue(host.next() instanceof TemplateLogoResultsViewActivity);
        assertTrue(requested("ui.about", "news"));
    }

    @Test
    public void aPopupTemplateShowsAsADialogOverTheScreen() throws Exception {
        Activity news = open("ui.news", "start");
        ViewGroup items = (ViewGroup) news.findViewById(R.id.news);
        // The tap goes to row 4's overlay view rather than to the row itself.
        items.getChildAt(4).findViewById(R.id.item_overlay).performClick();
        // The popup appears only after its content is fetched, so the test polls for it.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupTemplateDialog);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Planned maintenance", shadowOf(popup).getTitle());
        assertTrue(shadowOf((WebView) popup.findViewById(R.id.webpage)).getLastLoadDataWithBaseURL().data.contains("down on Sunday"));
        assertFalse(news.isFinishing());
    }

    /**
     * How many points the graph drew last.
     */
    private static int points(ViewGroup graph) {
        // The graph's first child is the image drawn into the bitmap.
        View image = graph.getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap));
        // The shadow bitmap describes its drawing as text, and each _TO) in it counts as one
        // point: with 4 of them, the split with limit -1 gives 5 parts, and 5 - 1 = 4. The limit
        // keeps a trailing empty part, so a marker at the very end is still counted.
        return shadowOf(bitmap).getDescription().split("_TO\\)", -1).length - 1;
    }

    @Test
    public void theShareGraphRequestsItsPointsAndDrawsThoseOfEachRange() throws Exception {
        Activity screen = open("ui.shares", "start");
        assertTrue(screen instanceof TemplateGraphLandscapeViewActivity);
        assertEquals("FirstRand share price", ((TextView) screen.findViewById(R.id.title)).getText());
        ViewGroup graph = (ViewGroup) screen.findViewById(R.id.graph);
        // The intraday graph of 4 points comes first, fetched with ui.shares.day and parent FSR.
        AppHost.waitFor(() -> points(graph) == 4);
        assertTrue(requested("ui.shares.day", "FSR"));

        int[] ranges = {R.id.oneMonth, R.id.sixMonths, R.id.oneYear, R.id.fiveYears, R.id.interDay};
        // Points expected for each range, paired by index with ranges: one month 3, six months 5,
        // one year 6, five years 10, and back to intraday 4.
        int[] drawn = {3, 5, 6, 10, 4};
        for (int i = 0; i < ranges.length; i++) {
            // Copied into an effectively final local so the lambda can read it.
            int count = drawn[i];
            screen.findViewById(ranges[i]).performClick();
            AppHost.waitFor(() -> points(graph) == count);
            assertTrue(screen.findViewById(ranges[i]).isSelected());
        }
        assertTrue(requested("ui.shares.history", "FSR"));
        // When there is data, the no-data view stays gone.
        assertEquals(View.GONE, screen.findViewById(R.id.nada).getVisibility());
    }

    @Test
    public void theShareGraphShowsNoDataWhenTheServerHasNone() throws Exception {
        // Parent new instead of start asks for a share the server has no prices for.
        Activity screen = open("ui.shares", "new");
        TextView message = (TextView) screen.findViewById(R.id.nada_message);
        // Polled, because the no-data view shows only once the server's empty answer has arrived.
        AppHost.waitFor(() -> screen.findViewById(R.id.nada).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.graph).getVisibility());
        assertEquals("No prices for this share yet", message.getText());
    }
}
