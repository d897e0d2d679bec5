/*
 * Drives the app's form screens under Robolectric, each test on a fresh AppHost backed by the
 * stubs/data directory. A test opens one template from the start screen, types, picks, toggles or
 * clicks its controls, then waits in request for the matching request in host.server.received and
 * reads its values with form. The helpers expect open to run first, since it launches the app and
 * takes the start screen from host.next(). Signatures the app sends are checked in verifies
 * against the device's RSA public key from KeyPairProvider, or against a key the server received
 * while pairing.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import fnb.security.KeyPairProvider;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateLottoViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateServicesViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateTransfersViewActivity;
import za.co.selvevo.connect.ghana.gui.widget.ImageDrawable;
import za.co.selvevo.connect.ghana.gui.widget.lotto.LottoWheelView;
import za.co.selvevo.connect.ghana.gui.widget.wheel.WheelView;

/**
 * The form screens from the app's start against the stand-in server (stubs/data): services with
 * each kind of control, fingerprints, transfers, lotto, linking.
 */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    /**
     * Made anew in start and closed in stop, so no screens or received requests carry over from
     * one test to the next.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * The screen of the template, opened from the start screen.
     */
    private ZoneActivity open(String uiid) throws Exception {
        // The first activity host.next() gives after launch is the start screen; its NAVIGATE
        // click with parent "start" asks for the template, and the activity that follows is the
        // template's screen.
        host.launch();
        ((ZoneActivity) host.next()).onClick(null, "NAVIGATE", uiid, "start");
        return (ZoneActivity) host.next();
    }

    /**
     * The request of that type the server received last, waited for.
     */
    private String request(String type) throws InterruptedException {
        // A one-element array, because a lambda can only capture effectively final locals but must
        // still update the match.
        String[] found = {""};
        AppHost.waitFor(() -> {
            // Every received request is scanned on each poll and later matches overwrite earlier
            // ones, so the last request of the type wins; an empty string means none has arrived
            // yet.
            for (String request : host.server.received) {
                found[0] = request.contains("type=\"" + type + "\"") ? request : found[0];
            }
            return !found[0].isEmpty();
        });
        return found[0];
    }

    private boolean received(String type) {
        // Unlike request this does not wait, so it sees only what has already arrived; the tests
        // use it to show that a request was not sent.
        return host.server.received.stream().anyMatch(request -> request.contains("type=\"" + type + "\""));
    }

    private static String form(String request, String key) {
        // The key and value attributes must appear in this order with single spaces; group 1 is
        // the value up to the next quote, so `<form key="amount" value="12.50"` gives "12.50".
        // Only the first match counts, and null means the key was not sent.
        Matcher value = Pattern.compile("<form key=\"" + key + "\" value=\"([^\"]*)\"").matcher(request);
        return value.find() ? value.group(1) : null;
    }

    /**
     * The form row of the control with the key.
     */
    private static View row(Activity screen, String key) {
        // Only the direct children of the form layout are searched, each compared by its
        // R.string.KEY tag.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.form);
        for (int i = 0; i < form.getChildCount(); i++) {
            if (key.equals(form.getChildAt(i).getTag(R.string.KEY))) {
                return form.getChildAt(i);
            }
        }
        // Failing with the key as the message names the missing row in the test's output.
        throw new AssertionError(key);
    }

    private static EditText field(Activity screen, String key) {
        return (EditText) row(screen, key).findViewById(R.id.field);
    }

    private static void submit(Activity screen) {
        // Submitting is the right taskbar button; idling the main looper then runs the work the
        // click posted before the test reads the requests.
        screen.findViewById(R.id.taskbar_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean verifies(String publicKey, String signature, String data) throws Exception {
        // The key is Base64 (NO_WRAP) of an X.509 SubjectPublicKeyInfo encoding of an RSA key.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        // The algorithm follows the signed text: "pay-42" starts with "pay-4" and is checked with
        // SHA256withRSA, while "pay-123" falls to SHA1withRSA.
        Signature verifier = Signature.getInstance(data.startsWith("pay-4") ? "SHA256withRSA" : "SHA1withRSA");
        verifier.initVerify(key);
        // The signed text is compared as its UTF-8 bytes, so the app must sign exactly these
        // characters.
        verifier.update(data.getBytes("UTF-8"));
        return verifier.verify(Base64.decode(signature, Base64.NO_WRAP));
    }

    @Test
    public void servicesSubmitsWhatIsTypedPickedAndToggledWithTheSignatures() throws Exception {
        // Read before the screen opens, from the same KeyPairProvider the app signs with.
        String devicePublicKey = KeyPairProvider.getInstance(host.zone).getPublicKey(host.zone);
        ZoneActivity services = open("ui.services");
        assertTrue(shadowOf((WebView) services.findViewById(R.id.instruction)).getLastLoadDataWithBaseURL().data.contains("Pay your bills"));

        field(services, "amount").setText("12.50");
        field(services, "adjust").setText("-3");
        // The dropdown holds two billers; selecting position 1 makes the form send "W1" for
        // biller.
        Spinner biller = (Spinner) row(services, "biller").findViewById(R.id.dropdown);
        assertEquals(2, biller.getCount());
        biller.setSelection(1);
        ((CheckBox) row(services, "notify").findViewById(R.id.checkbox)).setChecked(true);
        // Clicking the toggle flips it from its default, shown as the label "Yes" and sent as
        // "true".
        row(services, "monthly").findViewById(R.id.toggle).performClick();
        assertEquals("Yes", ((TextView) row(services, "monthly").findViewById(R.id.label)).getText());
        ((SupportMapFragment) services.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap().dragTo(new LatLng(5.6, -0.2));
        submit(services);

        String pay = request("fester.services.pay");
        assertTrue(pay, pay.contains("<key id=\"ui.services\"") && pay.contains("<parent id=\"services\""));
        assertEquals("12.50", form(pay, "amount"));
        assertEquals("-3", form(pay, "adjust"));
        assertEquals("W1", form(pay, "biller"));
        assertEquals("true", form(pay, "notify"));
        assertEquals("true", form(pay, "monthly"));
        // Controls left untouched are still sent, with their defaults: favourite goes as "false".
        assertEquals("false", form(pay, "favourite"));
        assertEquals("5.6,-0.2", form(pay, "where"));
        // "pay-123" does not start with "pay-4", so this signature is checked with SHA1withRSA.
        assertTrue(verifies(devicePublicKey, form(pay, "signature"), "pay-123"));
    }

    @Test
    public void aSelectSubmitControlSendsItsTemplatesRequest() throws Exception {
        ZoneActivity services = open("ui.services");
        // Clicking the row is enough here: this control sends its template's own request without
        // the taskbar submit, and carries the other controls' values, with notify still "false".
        row(services, "favourite").performClick();
        String favourite = request("fester.services.favourite");
        assertEquals("true", form(favourite, "favourite"));
        assertEquals("false", form(favourite, "notify"));
    }

    @Test
    public void eachControlShowsAsItsElementSays() throws Exception {
        ZoneActivity services = open("ui.services");
        // amount: a sign only where negatives are allowed
        assertEquals(0, field(services, "amount").getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED);
        assertNotEquals(0, field(services, "adjust").getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED);
        // image: its frames
        ImageDrawable frames = (ImageDrawable) ((ImageView) row(services, "banner").findViewById(R.id.image)).getDrawable();
        assertEquals(2, frames.getNumberOfFrames());
        // drop down: the billers the selector picks, sorted
        Spinner biller = (Spinner) row(services, "biller").findViewById(R.id.dropdown);
        // Position 0 holding "Electricity" shows that the billers are sorted by name.
        assertEquals("Electricity", ((fnb.listitem.RowModel) biller.getItemAtPosition(0)).getData().getValue("name"));
        // date picker: a dialog within the element's dates
        row(services, "when").findViewById(R.id.spinner_stub).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's bounds are checked as the exact millisecond values the element gives.
        assertEquals(1798761600000L, dialog.getDatePicker().getMinDate());
        assertEquals(1801353600000L, dialog.getDatePicker().getMaxDate());
        // DatePicker months count from 0, so this is 15 January 2027.
        dialog.getDatePicker().updateDate(2027, 0, 15);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar picked = Calendar.getInstance();
        // The row keeps the picked date in its R.string.VALUE tag as a millisecond string, read
        // back here in the default time zone.
        picked.setTimeInMillis(Long.parseLong((String) row(services, "when").getTag(R.string.VALUE)));
        assertEquals(15, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(2027, picked.get(Calendar.YEAR));
    }

    @Test
    public void aPairedFingerprintSignsTheChallengeAfterARetryAndAnUnpairedOneIsInvalid() throws Exception {
        // The shadow of the fingerprint service lets the test enrol a finger and decide each
        // attempt's outcome.
        ShadowFingerprintManager sensor = Shadow.extract(host.zone.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ZoneActivity screen = open("ui.fingerprint");
        // Touching the unpaired control before any pairing sends the invalid request with the
        // screen's parent.
        row(screen, "unpaired").performClick();
        assertTrue(request("fester.fingerprint.invalid").contains("<parent id=\"fingerprint\""));

        // Submitting pairs the screen; the key in the pair request's pairkey is the one the later
        // touch signature must verify against.
        submit(screen);
        String publicKey = form(request("fester.fingerprint.pair"), "pairkey");
        row(screen, "touch").performClick();
        android.app.Dialog touch = ShadowDialog.getLatestDialog();
        TextView prompt = (TextView) touch.findViewById(R.id.label);
        assertEquals("Touch the sensor", prompt.getText());
        // A failed attempt leaves the dialog up and changes its prompt, so the user can retry.
        sensor.authenticationFails();
        assertEquals("Try again", prompt.getText());
        // Advancing the main looper by 500 ms lets any delayed work from the failure run before
        // the second attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        sensor.authenticationSucceeds();
        assertFalse(touch.isShowing());
        // "pay-42" starts with "pay-4", so this signature is checked with SHA256withRSA.
        assertTrue(verifies(publicKey, form(request("fester.fingerprint.pay"), "touch"), "pay-42"));
    }

    @Test
    public void transferWheelsListTheAccountsInStepAndTheFormFollowsThem() throws Exception {
        ZoneActivity transfers = open("ui.transfers");
        WheelView left = (WheelView) transfers.findViewById(R.id.left_list);
        WheelView right = (WheelView) transfers.findViewById(R.id.right_list);
        // The left wheel lists three accounts and the right only two, since the right wheel lists
        // the accounts the left one can go to.
        assertEquals(3, left.getViewAdapter().getCount());
        assertEquals("Cheque", ((TextView) left.findViewById(R.id.top)).getText());
        assertEquals("Savings", ((TextView) right.findViewById(R.id.top)).getText());
        assertEquals(2, right.getViewAdapter().getCount());
        // The rate row is hidden for the first pair of accounts and shown after the left wheel
        // moves to Dollar.
        assertEquals(View.GONE, row(transfers, "rate").getVisibility());

        transfers.findViewById(R.id.left_arrow_bottom).performClick();
        assertEquals("Dollar", ((TextView) left.findViewById(R.id.top)).getText());
        assertEquals("Savings", ((TextView) right.findViewById(R.id.top)).getText());
        assertEquals(View.VISIBLE, row(transfers, "rate").getVisibility());
        // the account's stored value, not the default
        assertTrue(((CheckBox) row(transfers, "notify").findViewById(R.id.checkbox)).isChecked());
        transfers.findViewById(R.id.right_arrow).performClick();
        assertEquals("Cheque", ((TextView) right.findViewById(R.id.top)).getText());

        field(transfers, "amount").setText("20");
        field(transfers, "rate").setText("12.1");
        submit(transfers);
        String sent = request("fester.transfers.submit");
        // The form sends the keys of the accounts on the wheels' top rows, not their names.
        assertEquals("3", form(sent, "left"));
        assertEquals("1", form(sent, "right"));
        assertEquals("20", form(sent, "amount"));
        assertEquals("12.1", form(sent, "rate"));
    }

    @Test
    public void lottoBoardsArePickedOnTheWheelsAddedUpToTheMaximumAndEachSubmitted() throws Exception {
        ZoneActivity lotto = open("ui.lotto");
        Button add = (Button) lotto.findViewById(R.id.add);
        ViewGroup boards = (ViewGroup) lotto.findViewById(R.id.form);
        // The form starts with two boards and the add button disabled until a board is picked.
        assertEquals(2, boards.getChildCount());
        assertFalse(add.isEnabled());
        submit(lotto);
        // received does not wait, so this checks that the empty submit sent nothing at all.
        assertFalse(received("fester.lotto.submit"));

        // The first board gets 1 to 6; the second board, board.2, is the one the screen showed
        // already filled and is not picked here.
        pick(boards.getChildAt(0), 1);
        add.performClick();
        assertEquals(3, boards.getChildCount());
        pick(boards.getChildAt(2), 40);
        // With three boards the add button is disabled again, the maximum being reached.
        assertFalse(add.isEnabled());
        submit(lotto);
        String sent = request("fester.lotto.submit");
        assertEquals("1,2,3,4,5,6", form(sent, "board.1"));
        assertEquals("7,14,21,28,35,42", form(sent, "board.2"));
        assertEquals("40,41,42,43,44,45", form(sent, "board.3"));
    }

    @Test
    public void theFormScreensComeUpAndAreRecreatedWithoutTheirTemplate() throws Exception {
        // a template id the cache no longer holds, as when the app's process was restarted
        for (Class<? extends Activity> screen : Arrays.asList(TemplateLottoViewActivity.class,
                TemplateTransfersViewActivity.class, TemplateServicesViewActivity.class)) {
            // The id -1 names no cached template; the test passes if each screen is built,
            // recreated, paused, stopped and destroyed without throwing.
            Robolectric.buildActivity(screen, new Intent(host.zone, screen).putExtra("id", -1L)).setup().recreate().pause().stop().destroy();
        }
    }

    /**
     * Picks six numbers from the first on the open board's wheels and closes it.
     */
    private static void pick(View board, int first) {
        // Wheel i snaps to first + i, so with six wheels and first 40 the board holds 40 to 45.
        ViewGroup wheels = (ViewGroup) board.findViewById(R.id.wheels);
        for (int i = 0; i < wheels.getChildCount(); i++) {
            ((LottoWheelView) wheels.getChildAt(i)).snapTo(first + i);
        }
        board.findViewById(R.id.done).performClick();
    }

    @Test
    public void linkingSendsTheUsernameAndTheDevicesPublicKeyFromTheWelcomesMoreButton() throws Exception {
        ZoneActivity welcome = open("ui.linking.welcome");
        assertTrue(shadowOf((WebView) welcome.findViewById(R.id.instruction)).getLastLoadDataWithBaseURL().data.contains("Link this phone"));
        // The welcome's more button opens the linking screen, fetched with a ui.get request whose
        // parent is the welcome.
        welcome.findViewById(R.id.more).performClick();
        Activity linking = host.next();
        assertTrue(request("fester.ui.get").contains("<parent id=\"welcome\""));

        ((EditText) linking.findViewById(R.id.userid)).setText("thandi");
        ((EditText) linking.findViewById(R.id.userid)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        String link = request("fester.device.link");
        assertEquals("thandi", form(link, "username"));
        // The key sent is the device's public key as KeyPairProvider gives it.
        assertEquals(KeyPairProvider.getInstance(host.zone).getPublicKey(host.zone), form(link, "key"));
    }
}
