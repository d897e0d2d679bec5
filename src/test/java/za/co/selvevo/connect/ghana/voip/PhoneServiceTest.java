/*
 * Tests PhoneService's command handling and the broadcasts it sends. startService registers one
 * recorder for every BroadcastActions value and for the CM_EVENT action, then creates the service
 * without starting it. Commands go in through onStartCommand. The helpers then wait on an empty
 * task submitted to the service's executor, relying on it running tasks in submission order. Since
 * broadcasts can come from other threads, await polls the recorded intents and runs the main
 * looper between polls.
 */
package za.co.selvevo.connect.ghana.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.sip.PJSIP;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<PhoneService> controller;
    private PhoneService service;

    @Before
    public void startService() {
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        for (BroadcastActions event : BroadcastActions.values()) {
            app.registerReceiver(recorder, new Event.Filter(event));
        }
        app.registerReceiver(recorder, new Action.Filter(ActionNames.CM_EVENT));
        controller = Robolectric.buildService(PhoneService.class).create();
        service = controller.get();
    }

    @After
    public void stopService() {
        // The destroy test destroys the service itself and sets controller to null, so it is not
        // destroyed twice.
        if (controller != null) controller.destroy();
    }

    /** Sends the command as the screens do, then waits for the command thread to run it. */
    private void command(int command, String name, String value) throws Exception {
        Intent intent = new Intent(app, PhoneService.class).putExtra("command", command);
        // A null name sends the command with no extra.
        if (name != null) intent.putExtra(name, value);
        service.onStartCommand(intent, 0, 1);
        service.executor.submit(() -> { }).get();
    }

    /** Command 100, as IncomingPushCallActivity sends it; waits for the first ping's PHONE_QUALITY. */
    private PJSIP register() throws Exception {
        Intent intent = new Intent(app, PhoneService.class).putExtra("command", 100)
                .putExtra("host", "localhost").putExtra("port", 5060)
                .putExtra("username", "0821234567").putExtra("password", "secret");
        service.onStartCommand(intent, 0, 1);
        service.executor.submit(() -> { }).get();
        // The first PHONE_QUALITY is taken as the sign that registration finished and the first
        // ping ran.
        assertNotNull(await(BroadcastActions.PHONE_QUALITY));
        // The account's stack is read from currentCall, so tests can make the peer act on it.
        return (PJSIP) service.currentCall.get();
    }

    private Intent await(BroadcastActions event) throws InterruptedException {
        return await(intent -> BroadcastActions.fromMessage(intent) == event);
    }

    private Intent awaitCmEvent(String type) throws InterruptedException {
        return await(intent -> ActionNames.fromMessage(intent) == ActionNames.CM_EVENT
                && type.equals(intent.getStringExtra("type")));
    }

    /** Broadcasts come from the command, timer and hang-up threads: waits up to 15 s for one. */
    private Intent await(Predicate<Intent> match) throws InterruptedException {
        // 1500 tries of 10 ms give about 15 s; on timeout it returns null, so callers that chain
        // getStringExtra fail with NullPointerException.
        for (int tries = 0; tries < 1500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (match.test(intent)) return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Does not wait: one idle of the main looper, then only what has already arrived is checked.
     */
    private boolean receivedAny(BroadcastActions event) {
        shadowOf(Looper.getMainLooper()).idle();
        return received.stream().anyMatch(intent -> BroadcastActions.fromMessage(intent) == event);
    }

    @Test
    public void thePeerRejectingADialledCallIsReported() throws Exception {
        PJSIP stack = register();
        command(103, "msisdn", "0831112222");
        stack.peerRejects();

        assertEquals("Call Rejected", await(BroadcastActions.PHONE_REJECTED).getStringExtra("cause"));
        // The rejection also reaches CM_EVENT, carrying the dialled number as its value.
        assertEquals("0831112222", awaitCmEvent("VOIP.OUTGOING.REJECTED").getStringExtra("value"));
        // The call info is cleared once the rejection is handled.
        assertNull(service.currentCallInfo.get());
    }

    @Test
    public void anAnswerAndARejectionTheStackReportsWithNoCallInfoAreReported() throws Exception {
        PJSIP stack = register();
        // The listener is handed no call info, and the event value falls back to "*** UNKNOWN
        // ***".
        new PhoneListener(service, "PJSIP").onAnswered(stack, null);
        assertNotNull(await(BroadcastActions.PHONE_ANSWERED));
        assertEquals("*** UNKNOWN ***", awaitCmEvent("VOIP.OUTGOING.ANSWERED").getStringExtra("value"));

        new PhoneListener(service, "PJSIP").onRejected(stack, null);
        assertNotNull(await(BroadcastActions.PHONE_REJECTED));
        assertEquals("*** UNKNOWN ***", awaitCmEvent("VOIP.OUTGOING.REJECTED").getStringExtra("value"));
    }

    @Test
    public void resetShutsTheAccountDown() throws Exception {
        PJSIP stack = register();
        // The reset is a broadcast, so the main looper must deliver it before the executor is
        // drained for the work it queued.
        app.sendBroadcast(new Event(BroadcastActions.PHONE_RESET));
        shadowOf(Looper.getMainLooper()).idle();
        service.executor.submit(() -> { }).get();

        assertNull(service.currentCall.get());
        assertFalse(stack.isRegistered());
        assertFalse(service.isSecure());
        // After the shutdown, a ring on the old stack is expected to return null.
        assertNull(stack.peerRingsIn("0841234567"));
    }

    @Test
    public void destroyBroadcastsPhoneStopped() throws Exception {
        controller.destroy();
        controller = null;

        assertNotNull(await(BroadcastActions.PHONE_STOPPED));
    }

    @Test
    public void eventsOfAReplacedAccountAreIgnored() throws Exception {
        PJSIP old = register();
        // A second registration replaces the first account, so events from the old stack must not
        // reach the app.
        register();
        old.peerRingsIn("0841234567");

        // receivedAny does not wait, so this only checks what was delivered right after the ring.
        assertFalse(receivedAny(BroadcastActions.PHONE_INCOMING));
    }
}
