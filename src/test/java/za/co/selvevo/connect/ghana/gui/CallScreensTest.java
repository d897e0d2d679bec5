package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import fnb.voip.StandInVoipCall;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateLoginViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateSettingsViewActivity;
import za.co.selvevo.connect.ghana.voip.AudioCodec;
import za.co.selvevo.connect.ghana.voip.PhoneService;

/**
 * Calls from the app's start against the stand-in server (stubs/data) and the stand-in VoIP
 * account, whose peer the tests play: dialling, ringing in, a pushed call, the call settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /**
     * The number the call templates dial; the titles and the server events are checked against it.
     */
    private static final String HELP_DESK = "0831112222";
    private static final String CALLER = "0841234567";

    private AppHost host;
    /**
     * Null until phoneUntil sees the first PhoneService intent; that one controller then takes
     * every later command.
     */
    private ServiceController<PhoneService> phone;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
    }

    @After
    public void stop() throws Exception {
        // phone stays null in tests whose app never sent PhoneService a command, hence the check.
        if (phone != null) phone.destroy();
        host.close();
    }

    /**
     * Waits for the condition while handing the commands the app sends PhoneService to the one
     * service, as the platform does.
     */
    private void phoneUntil(BooleanSupplier condition) throws InterruptedException {
        AppHost.waitFor(() -> {
            // Drains every start intent queued since the last poll, in the order the app sent
            // them; intents for other services are taken off the queue and ignored.
            for (Intent intent; (intent = shadowOf(host.zone).getNextStartedService()) != null; ) {
                if (PhoneService.class.getName().equals(intent.getComponent().getClassName())) {
                    // create runs once, so later intents only reach onStartCommand, as they would
                    // on a service already running.
                    if (phone == null) phone = Robolectric.buildService(PhoneService.class, intent).create();
                    phone.get().onStartCommand(intent, 0, 1);
                }
            }
            // The condition is tested after the commands are handled, so an effect of those
            // commands can be seen in the same poll.
            return condition.getAsBoolean();
        });
    }

    /** The server heard the event of this type for this number. */
    private boolean heard(String type, String number) {
        // The type is matched with its closing quote, so type="VOIP.OUTGOING" does not match a
        // request whose type is VOIP.OUTGOING.HANGUP.
        return host.server.received.stream()
                .anyMatch(sent -> sent.contains("type=\"" + type + "\"") && sent.contains(number));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shown(String number) {
        // Titles are compared with the app's own formatting of the number, so the tests do not fix
        // a display format.
        return host.zone.getDataHandler().formatNumber(number);
    }

    private SharedPreferences settings() {
        // The preferences the call and settings screens write microphone, codec and jitterbuffer
        // into.
        return host.zone.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private TemplateLoginViewActivity login() throws Exception {
        // launch also starts CM; the first screen the app starts after that is expected to be the
        // login screen.
        host.launch();
        return (TemplateLoginViewActivity) host.next();
    }

    /** The calls screen, whose connect number has registered the phone (its first ping seen). */
    private Activity calls() throws Exception {
        // A NAVIGATE tap to ui.calls with parent start, as a template button sends it.
        login().onClick(null, "NAVIGATE", "ui.calls", "start");
        Activity calls = host.next();
        // While polling, this also hands PhoneService the commands the calls screen sent, which is
        // how the phone gets to register.
        phoneUntil(() -> host.zone.getPingLatency() == 0);
        return calls;
    }

    private PushCallViewActivity callFromLogin(String uiid) throws Exception {
        // Both ui.call and ui.call.direct are expected to open the call screen first, with a
        // dialog over it.
        login().onClick(null, "NAVIGATE", uiid, "start");
        return (PushCallViewActivity) host.next();
    }

    @Test
    public void aCallOverTheConnectNumberDialsTalksAndHangsUp() throws Exception {
        // The calls screen's right taskbar button dials the connect number and opens the call
        // screen.
        calls().findViewById(R.id.taskbar_right).performClick();
        PushCallViewActivity call = (PushCallViewActivity) host.next();
        assertEquals(shown(HELP_DESK), text(call, R.id.title));
        assertEquals("Calling...", text(call, R.id.status));
        // Read after registration, so latest is the stack the phone registered with.
        StandInVoipCall stack = StandInVoipCall.latest();
        // The dial command only reaches PhoneService through this poll, after which the server
        // hears VOIP.OUTGOING.
        phoneUntil(() -> heard("VOIP.OUTGOING", HELP_DESK));

        stack.peerAnswers();
        // After the peer answers, the status becomes a timer; 0:01 is its first second.
        phoneUntil(() -> "0:01".equals(text(call, R.id.status)));

        call.findViewById(R.id.D5).performClick();
        call.findViewById(R.id.hash).performClick();
        // D5 then hash must reach the peer in order, as 5#.
        phoneUntil(() -> "5#".equals(stack.peerDigits()));

        call.findViewById(R.id.speaker).performClick();
        // Speaker switches the platform speakerphone on and marks the button selected.
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(call.findViewById(R.id.speaker).isSelected());

        SeekBar slider = (SeekBar) call.findViewById(R.id.slider);
        slider.setProgress(3);
        // Setting the progress from code does not call onStopTrackingTouch, so the test calls it
        // as the end of a drag would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        phoneUntil(() -> stack.getMicVolume() == 3);
        // A default of -1 shows that the value 3 was written and not just defaulted.
        assertEquals(3, settings().getInt("microphone", -1));

        call.findViewById(R.id.hangup).performClick();
        // Hang-up finishes the screen at once; the server hears the hang-up only once PhoneService
        // has the command.
        assertTrue(call.isFinishing());
        phoneUntil(() -> heard("VOIP.OUTGOING.HANGUP", HELP_DESK));
    }

    @Test
    public void aTemplatesOwnAccountRegistersAndDialsOverData() throws Exception {
        PushCallViewActivity call = callFromLogin("ui.call.direct");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive answer takes the template's own account, so registering and dialling happen
        // over data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        phoneUntil(() -> heard("VOIP.OUTGOING", HELP_DESK));
        assertTrue(StandInVoipCall.latest().isRegistered());
        assertEquals("Calling...", text(call, R.id.status));
    }

    @Test
    public void withoutALineTheFallbackPlacesAMobileCall() throws Exception {
        PushCallViewActivity call = callFromLogin("ui.call");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer falls back to a mobile call: ACTION_CALL for tel: plus the number,
        // and a GSM.OUTGOING event for the server.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs what the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent dialer = shadowOf(host.zone).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialer.getAction());
        assertEquals("tel:" + HELP_DESK, dialer.getDataString());
        assertTrue(call.isFinishing());
        phoneUntil(() -> heard("GSM.OUTGOING", HELP_DESK));
    }

    @Test
    public void aCallFromThePeerRingsAndIsAnsweredUntilThePeerHangsUp() throws Exception {
        calls();
        StandInVoipCall stack = StandInVoipCall.latest();
        // The peer's ring is expected to start the IncomingCall screen, which host.next brings up.
        stack.peerRingsIn(CALLER);
        IncomingCall ringing = (IncomingCall) host.next();
        assertEquals(shown(CALLER), text(ringing, R.id.title));

        ringing.findViewById(R.id.answer).performClick();
        PushCallViewActivity call = (PushCallViewActivity) host.next();
        assertTrue(ringing.isFinishing());
        assertEquals(shown(CALLER), text(call, R.id.title));
        // A prefix of 0:0 accepts any of the timer's first ten seconds.
        phoneUntil(() -> text(call, R.id.status).startsWith("0:0"));
        phoneUntil(() -> heard("VOIP.INCOMING.ANSWERED", CALLER));

        stack.peerHangsUp();
        // The peer hanging up is expected to finish the call screen without any tap.
        phoneUntil(call::isFinishing);
    }

    @Test
    public void rejectTurnsTheCallDownAndThePeerGivingUpClosesTheRingingScreen() throws Exception {
        calls();
        StandInVoipCall.latest().peerRingsIn(CALLER);
        IncomingCall ringing = (IncomingCall) host.next();
        // Reject finishes the ringing screen at once; the server hears REJECTED for the caller
        // once PhoneService is polled.
        ringing.findViewById(R.id.reject).performClick();
        assertTrue(ringing.isFinishing());
        phoneUntil(() -> heard("VOIP.INCOMING.REJECTED", CALLER));

        // A second ring after the rejection; this time the peer gives up, and that alone must
        // close the ringing screen.
        StandInVoipCall.latest().peerRingsIn(CALLER);
        IncomingCall again = (IncomingCall) host.next();
        StandInVoipCall.latest().peerHangsUp();
        phoneUntil(again::isFinishing);
    }

    @Test
    public void aPushedCallRegistersRingsAndIsAnswered() throws Exception {
        // The push carries the caller and the account to register; that screen is expected to
        // start PushCall.
        host.show(new Intent(host.zone, IncomingPushCallActivity.class).putExtra("type", "incoming-call")
                .putExtra("number", CALLER).putExtra("host", "localhost").putExtra("port", 5060)
                .putExtra("username", "0821234567").putExtra("password", "secret"));
        PushCall ringing = (PushCall) host.next();
        assertEquals(shown(CALLER), text(ringing, R.id.title));
        // Registration with the pushed account shows up as the first ping.
        phoneUntil(() -> host.zone.getPingLatency() == 0);

        // The peer rings before the tap, so answering has a call on the stack to take.
        StandInVoipCall.latest().peerRingsIn(CALLER);
        ringing.findViewById(R.id.answer).performClick();
        PushCallViewActivity call = (PushCallViewActivity) host.next();
        phoneUntil(() -> text(call, R.id.status).startsWith("0:0"));
        assertFalse(call.isFinishing());
    }

    @Test
    public void theCodecAndJitterBufferAreKeptAndReachThePhoneAndResetRestoresThem() throws Exception {
        // The left taskbar button of the calls screen opens the settings screen.
        calls().findViewById(R.id.taskbar_left).performClick();
        TemplateSettingsViewActivity screen = (TemplateSettingsViewActivity) host.next();
        StandInVoipCall stack = StandInVoipCall.latest();

        ((RadioButton) screen.findViewById(AudioCodec.ALAW.resId)).performClick();
        ((SeekBar) screen.findViewById(R.id.slider)).setProgress(7);
        // Both values reach the stack through PhoneService commands, so the test polls while
        // handing them over.
        phoneUntil(() -> stack.getCodec() == AudioCodec.ALAW.code && stack.getJitterBuffer() == 7);
        assertEquals(AudioCodec.ALAW.code, settings().getInt("codec", 0));
        assertEquals(7, settings().getInt("jitterbuffer", 0));

        // After a pause and resume, the group is expected to hold one button per AudioCodec with
        // ALAW still checked.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        RadioGroup codecs = (RadioGroup) screen.findViewById(R.id.codecs);
        assertEquals(AudioCodec.values().length, codecs.getChildCount());
        assertEquals(AudioCodec.ALAW.resId, codecs.getCheckedRadioButtonId());

        // The right taskbar button resets the settings: GSM and a jitter buffer of 5 are expected
        // in the stack, the preferences and the radio group.
        screen.findViewById(R.id.taskbar_right).performClick();
        phoneUntil(() -> stack.getCodec() == AudioCodec.GSM.code && stack.getJitterBuffer() == 5);
        assertEquals(AudioCodec.GSM.code, settings().getInt("codec", 0));
        assertEquals(5, settings().getInt("jitterbuffer", 0));
        assertEquals(AudioCodec.GSM.resId, codecs.getCheckedRadioButtonId());
    }
}
