/*
 * Tests the scanner, PDF, AR and overview screens through Robolectric, checking what they show and
 * what the host's server receives. Each test launches the app host on the data folder, navigates
 * from the first screen by uiid, and plays back the results the scanner app and permission prompts
 * would give. The PDF tests install HostPdfRenderer and its page as shadows, and read its static
 * open count to confirm documents get closed. request returns the last recorded request containing
 * a fragment, so assertions can read that whole request.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.gui.templates.TemplateArViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateOverviewViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplatePdfView;
import za.co.selvevo.connect.ghana.gui.templates.TemplateScannerViewActivity;

/**
 * The screens of the other version (scanner, PDF, AR) from the app's start against the stand-in
 * server answering from stubs/data. The scanner app and the permission prompts are the host's:
 * their answers are handed back to the screen as they would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
        // Launching in setup lets open take the first screen straight from host.next.
        host.launch();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    private Activity open(String uiid) throws Exception {
        ((ZoneActivity) host.next()).onClick(null, "NAVIGATE", uiid, "start");
        return host.next();
    }

    /**
     * Scans every recorded request and keeps the last one that contains the text. It returns ""
     * when none matches, so a later contains check fails instead of throwing.
     */
    private String request(String text) {
        String found = "";
        for (String request : host.server.received) {
            found = request.contains(text) ? request : found;
        }
        return found;
    }

    @Test
    public void aScanRunsItsUiidWithTheScannedValueAndACancelRunsTheCancelTemplate() throws Exception {
        Activity scanner = open("ui.scanner");
        // startedForResult gives the intent the screen started for a result, which here is the
        // capture activity.
        Intent scan = AppHost.startedForResult(scanner);
        assertEquals(TemplateScannerViewActivity.CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        assertEquals("Scan the code", scan.getStringExtra("PROMPT_MESSAGE"));
        // The scan result goes back to the screen as the capture activity would return it, and the
        // resume lets the screen act on it.
        shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scanner);
        // the screen goes off and on before the answer: the scan is not submitted again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scanner);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scanner);

        ZoneActivity scanned = (ZoneActivity) host.next();
        assertEquals("ui.scanned", scanned.template.id);
        String submit = request("type=\"fester.scan.submit\"");
        assertTrue(submit.contains("<parent id=\"scan\""));
        assertTrue(submit.contains("<form key=\"value\" value=\"4711\""));

        scanned.onClick(null, "NAVIGATE", "ui.scanner", "start");
        scanner = host.next();
        // A cancelled scan with no data runs the cancel template, ui.start, and sends no submit.
        shadowOf(scanner).receiveResult(AppHost.startedForResult(scanner), Activity.RESULT_CANCELED, null);
        assertEquals("ui.start", ((ZoneActivity) host.next()).template.id);
        assertEquals(1, host.server.received.stream().filter(r -> r.contains("type=\"fester.scan.submit\"")).count());
    }

    private static Bitmap shown(TemplatePdfView pdf) {
        // Casts the page view's drawable to BitmapDrawable, so a screen that showed another kind
        // of drawable would fail here.
        return ((BitmapDrawable) ((ImageView) pdf.findViewById(R.id.zoomPdfView)).getDrawable()).getBitmap();
    }

    private static void swipe(ImageView view, float fromX, float toX) {
        // One gesture at fixed height 50 goes down at fromX, moves to the midpoint and lifts at
        // toX 40 ms later. Going from 300 to 20 is a leftward swipe that shows the next page.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    @Config(shadows = {HostPdfRenderer.class, HostPdfRenderer.HostPage.class})
    public void theDocumentTheServerSendsIsShownPageByPageAndShareOffersIt() throws Exception {
        // The open count is static and outlives a single test, so it is reset before the screen
        // opens any document.
        HostPdfRenderer.open = 0;
        TemplatePdfView pdf = (TemplatePdfView) open("ui.pdf");
        AppHost.waitFor(() -> request("type=\"fester.document.get\"").contains("<parent id=\"statements\""));
        AppHost.waitFor(() -> ((ImageView) pdf.findViewById(R.id.zoomPdfView)).getDrawable() != null);
        // The first page is 200 wide. A left swipe shows a 100-wide page, a second left swipe
        // keeps it there, and a right swipe returns to 200.
        assertEquals(200, shown(pdf).getWidth());
        assertEquals(View.GONE, pdf.findViewById(R.id.progress).getVisibility());

        ImageView page = (ImageView) pdf.findViewById(R.id.zoomPdfView);
        swipe(page, 300, 20);
        assertEquals(100, shown(pdf).getWidth());
        swipe(page, 300, 20);
        assertEquals(100, shown(pdf).getWidth());
        swipe(page, 20, 300);
        assertEquals(200, shown(pdf).getWidth());

        TextView share = (TextView) pdf.findViewById(R.id.taskbar_right);
        assertEquals("SHARE", share.getText());
        share.performClick();
        // Share starts a chooser, and the offered intent sits inside it as EXTRA_INTENT.
        Intent offered = shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", offered.getType());
        // The regex keeps only the text after "base64," up to the next quote in the answer file.
        // The shared stream must equal those decoded bytes exactly.
        byte[] sent = Base64.decode(new String(Files.readAllBytes(new File("stubs/data/fester.document.get_statements.xml").toPath()),
                StandardCharsets.UTF_8).replaceAll("(?s).*base64,([^\"]*)\".*", "$1"), Base64.DEFAULT);
        try (InputStream in = pdf.getContentResolver().openInputStream((Uri) offered.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(sent, in.readAllBytes());
        }

        // closing the screen closes the document
        pdf.finish();
        // Navigating onward after finish lets the lifecycle run, and the open count must then be
        // back to 0.
        pdf.onClick(null, "NAVIGATE", "ui.about", "start");
        host.next();
        assertEquals(0, HostPdfRenderer.open);
    }

    @Test
    @Config(qualifiers = "ldpi", shadows = {HostPdfRenderer.class, HostPdfRenderer.HostPage.class})
    public void aLowDensityScreenShowsTheDocumentsPageAtItsSize() throws Exception {
        TemplatePdfView pdf = (TemplatePdfView) open("ui.pdf");
        AppHost.waitFor(() -> ((ImageView) pdf.findViewById(R.id.zoomPdfView)).getDrawable() != null);
        assertEquals(200, shown(pdf).getWidth());
    }

    @Test
    public void theWorldFilesAreSentAndTheServersFilesWrittenInsideTheWorldAndLoaded() throws Exception {
        TemplateArViewActivity ar = (TemplateArViewActivity) open("ui.ar");
        AppHost.waitFor(() -> request("type=\"fester.ar.files\"").contains("<parent id=\"world\""));
        String submit = request("type=\"fester.ar.files\"");
        // The world's index.html goes out as a form value with its markup XML-escaped.
        assertTrue(submit.contains("<form key=\"world/index.html\" value=\"&lt;!DOCTYPE html&gt;"));

        // The answer's files are written under filesDir/unzip. The check on escape.html confirms
        // that nothing is written straight into the files folder.
        File unzip = new File(ar.getFilesDir(), "unzip");
        File refresh = new File(unzip, "world/refresh.html");
        AppHost.waitFor(() -> refresh.exists());
        assertEquals("<html><body><p>Refreshed world</p></body></html>", new String(Files.readAllBytes(refresh.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(ar.getFilesDir(), "escape.html").exists());

        // the answer's three files are one update: the start page stays until the welcome timeout
        android.webkit.WebView page = (android.webkit.WebView) ar.findViewById(R.id.architect_view);
        AppHost.waitFor(() -> ("file://" + new File(unzip, "world/index.html").getPath()).equals(shadowOf(page).getLastLoadedUrl()));
        // After 4000 ms the start page is still loaded, and by 5000 ms the refresh page has
        // replaced it, so the switch waits between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("file://" + new File(unzip, "world/index.html").getPath(), shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("file://" + refresh.getPath(), shadowOf(page).getLastLoadedUrl());

        // a later answer loads the refresh page at once
        page.loadUrl("about:blank");
        host.zone.sendRequest("arfile", "fester.ar.files", new Parent("world"));
        AppHost.waitFor(() -> ("file://" + refresh.getPath()).equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void refusingTheCameraOrLocationOpensThePermissionScreenWhoseDismissRunsTheCancelTemplate() throws Exception {
        TemplateArViewActivity ar = (TemplateArViewActivity) open("ui.ar");
        // The screen first asks for the camera alone, through the platform's permission request
        // activity.
        Intent asked = shadowOf(ar.getApplication()).getNextStartedActivity();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Request code 9 with location denied opens the permission screen with the location text.
        ar.onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Activity location = host.next();
        assertEquals(ar.getString(R.string.request_location_permissions_desc), ((TextView) location.findViewById(R.id.text_permission)).getText().toString());
        location.finish();

        // Request code 8 with the camera denied opens the same PermissionActivity with the camera
        // text.
        ar.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        Activity camera = host.next();
        assertTrue(camera instanceof PermissionActivity);
        assertEquals(ar.getString(R.string.request_camera_permissions_desc), ((TextView) camera.findViewById(R.id.text_permission)).getText().toString());
        // Dismiss finishes the permission screen and runs ui.start with parent "me".
        camera.findViewById(R.id.button_dismiss).performClick();
        assertEquals("ui.start", ((ZoneActivity) host.next()).template.id);
        assertTrue(camera.isFinishing());
        assertTrue(request("<key id=\"ui.start\"").contains("<parent id=\"me\""));
    }

    /**
     * The texts shown in the overview page at the position, in order.
     */
    private static String texts(View view) {
        // Walks the tree depth-first, so texts come out in child order.
        if (view instanceof ViewGroup) {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        // EditText is skipped even though it extends TextView, which keeps typed input out of the
        // result. Each text ends with "|", so a lone button gives "Accounts|".
        return view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() + "|" : "";
    }

    @Test
    public void theOverviewShowsPagesOfPanelsThatSwipeRefreshAndSendAndItsCarouselOpensTemplatesAndFolders() throws Exception {
        TemplateOverviewViewActivity overview = (TemplateOverviewViewActivity) open("ui.overview");
        ViewPager pager = (ViewPager) overview.findViewById(R.id.overviews_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(texts(pager.findViewWithTag("overviewPage-0")).startsWith("Statements|Your last statement|Balances|Cheque|"));
        // With the default offscreen limit of one page, moving to page 2 lays out pages 1 to 3, so
        // they can be found by tag.
        pager.setCurrentItem(2);
        assertTrue(texts(pager.findViewWithTag("overviewPage-1")).startsWith("News|New branch hours from Monday.|"));
        assertTrue(texts(pager.findViewWithTag("overviewPage-2")).startsWith("Savings goal|Holiday|Saved|60%|0%|Others|40%|You|60%|100%|"));
        assertTrue(pager.findViewWithTag("overviewPage-2").findViewById(R.id.linechart) != null);
        pager.setCurrentItem(3);
        View spending = pager.findViewWithTag("overviewPage-3");
        assertTrue(texts(spending).startsWith("Spent|R 300|"));

        EditText amount = (EditText) spending.findViewById(R.id.input_1);
        amount.setText("250");
        // The done action submits a quote with the typed amount, and the page's panel is rebuilt
        // to show the fee.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.waitFor(() -> texts(pager.findViewWithTag("overviewPage-3")).contains("Quote|Fee|R 5.00|"));
        String quote = request("type=\"fester.transfer.quote\"");
        assertTrue(quote.contains("<key id=\"formcontrol\"") && quote.contains("<parent id=\"transfer\""));
        assertTrue(quote.contains("<form key=\"amount\" value=\"250\""));
        // the refreshed input panel has no drop-down; a later update passes it by
        host.zone.sendRequest("accounts", "fester.accounts.get", new Parent(""));
        AppHost.waitFor(() -> host.zone.getDataHandler().getRecord("account", "62000000002") != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(pager.findViewWithTag("overviewPage-3")).startsWith("Again|"));
        // No panel may be left over outside the pages.
        assertFalse(texts(pager).contains("Unplaced"));

        ViewGroup carousel = (ViewGroup) overview.findViewById(R.id.buttoncarousel);
        assertEquals("Accounts|", texts(carousel.getChildAt(1)));
        assertEquals("About|", texts(carousel.getChildAt(2)));
        // The fourth carousel item opens a folder dialog whose first page is instantiated
        // directly, so its buttons exist.
        carousel.getChildAt(3).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager folder = (ViewPager) dialog.findViewById(R.id.overview_dialog_pager);
        ViewGroup buttons = (ViewGroup) folder.getAdapter().instantiateItem(folder, 0);
        assertEquals("More|Accounts|Scan|", texts(dialog.getWindow().getDecorView()));
        ((ViewGroup) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(host.next() instanceof TemplateScannerViewActivity);
    }
}
