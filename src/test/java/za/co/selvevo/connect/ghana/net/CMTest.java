/*
 * Tests CM against a StandInServer. Before each test, connect starts the server on a free port and
 * points the connection preferences at it. It also registers one receiver for five broadcast
 * actions that records into heard, starts CM, and waits until ui.start is loaded and the app is
 * connected. Tests then send requests through FNBZone and wait for broadcasts matched by action
 * and by the "request" extra, or read the requests the server received. waitFor is public and
 * static and is shared by the other test classes.
 */
package za.co.selvevo.connect.ghana.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StandInServer;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * CM against the stand-in server on a free port of this machine, answering from stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
public class CMTest {

    /**
     * Every intent of the five registered actions, in the order delivered.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    private FNBZone zone;
    private StandInServer server;
    private ServiceController<CM> service;

    /**
     * Port 0 takes a free port; a given port lets a test reopen the server where the app already
     * points.
     */
    private StandInServer startServer(int port) throws Exception {
        return new StandInServer(port, new File("stubs/data"), new File("target/standin.p12"), "standin".toCharArray());
    }

    /**
     * Polls for up to 15000 ms, running the main looper each round so posted work and broadcasts
     * are handled. A condition already true returns at once without idling; a false one past the
     * deadline fails with "timed out".
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Matches on the action string of the enum, since one receiver hears all five actions.
     */
    private List<Intent> heard(BroadcastActions event) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : heard) {
            if (event.action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Looks up the match again after the wait, because the list may have grown since the condition
     * was checked.
     */
    private Intent heardResponse(BroadcastActions event, String request) throws InterruptedException {
        waitFor(() -> !heardFor(event, request).isEmpty());
        return heardFor(event, request).get(0);
    }

    /**
     * Narrows the intents of one action to those whose "request" extra names the request.
     */
    private List<Intent> heardFor(BroadcastActions event, String request) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : heard(event)) {
            if (request.equals(intent.getStringExtra("request"))) {
                found.add(intent);
            }
        }
        return found;
    }

    @Before
    public void connect() throws Exception {
        zone = (FNBZone) RuntimeEnvironment.getApplication();
        server = startServer(0);
        zone.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putInt("port", server.getPort()).commit();
        // One listener registered once per action, so every heard intent lands in the same list.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        for (BroadcastActions event : new BroadcastActions[] {BroadcastActions.UIM_UPDATED, BroadcastActions.CM_ONLINE,
                BroadcastActions.CM_ERROR, BroadcastActions.DM_UPDATED, BroadcastActions.DM_ERROR}) {
            zone.registerReceiver(listener, new Event.Filter(event));
        }
        service = Robolectric.buildService(CM.class, new Intent()).create().startCommand(0, 1);
        // Both are needed: the ui.start update arrives from the server, and the connected flag may
        // be set separately.
        waitFor(() -> !heard(BroadcastActions.UIM_UPDATED).isEmpty() && zone.isConnected());
    }

    @After
    public void disconnect() throws Exception {
        service.destroy();
        server.stop();
    }

    @Test
    public void startBringsUiStartIntoTheTemplateCache() {
        // The first UIM_UPDATED is for ui.start, the page fetched on start.
        assertEquals("ui.start", heard(BroadcastActions.UIM_UPDATED).get(0).getStringExtra("uiid"));
        assertEquals("FNB Zone", zone.getTemplateHandler().getTemplate("ui.start", "").getValueOr("title", "text", ""));
        assertEquals(2, zone.getTemplateHandler().getTabs().size());
        assertEquals("home", zone.getTemplateHandler().getCurrentTab());
        // Properties come back as strings, so the threshold is "100", not a number.
        assertEquals("100", zone.getTemplateHandler().getProperty("voip.signal.level.threshold"));
        // the push registration, sent once online, may come first
        assertTrue(server.received.stream().filter(sent -> sent.contains("type=\"fester.ui.get\"")).findFirst().get()
                .contains("<key id=\"ui.start\""));
    }

    @Test
    public void recordsIconsAccountsAndActionsReachTheirHandlers() throws Exception {
        zone.sendRequest("accounts", "fester.accounts.get", new Parent(""));
        heardResponse(BroadcastActions.DM_UPDATED, "fester.accounts.get");

        assertEquals("Savings account", zone.getDataHandler().getRecord("account", "62000000002").getValue("name"));
        assertNotNull(zone.getIconHandler().getBitmap("logo", zone));
        // One account is held in its cache file after the answer.
        assertEquals(1, zone.getSharedPreferences("cache.accounts", Context.MODE_PRIVATE).getAll().size());
        NotificationManager notifications = (NotificationManager) zone.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The connect number comes from the same answer and is also kept in the "connect"
        // preferences.
        assertEquals("0800123456", zone.getConnectNumber().number);
        assertEquals("0800123456", zone.getSharedPreferences("connect", Context.MODE_PRIVATE).getString("number", ""));

        // Clearing data removes records, their cache, and the connect number, and adds a second
        // notification.
        zone.sendRequest("clear", "fester.data.clear", new Parent(""));
        heardResponse(BroadcastActions.DM_UPDATED, "fester.data.clear");
        assertTrue(zone.getDataHandler().getRecords("account").isEmpty());
        assertTrue(zone.getSharedPreferences("cache.data", Context.MODE_PRIVATE).getAll().isEmpty());
        // each notification opens its own uiid; the connect number is deleted
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // Each notification is matched to the uiid its content intent opens by its title: "Start"
        // for ui.start, any other for ui.accounts.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            assertEquals("Start".equals(notification.extras.getString(Notification.EXTRA_TITLE)) ? "ui.start" : "ui.accounts",
                    shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("uiid"));
        }
        assertNull(zone.getConnectNumber());
        assertTrue(zone.getSharedPreferences("connect", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void submitsReachTheServerAndAnUnknownRequestIsAnError() throws Exception {
        zone.submitForms("fester.payment.submit", new Key("k1"), new Parent("p1"), new Form("amount", "10"));
        heardResponse(BroadcastActions.DM_UPDATED, "fester.payment.submit");
        // The last request the server received is taken as the submit, since the answer to it has
        // already arrived.
        String submit = server.received.get(server.received.size() - 1);
        assertTrue(submit, submit.contains("signed=\"true\"") && submit.contains("<form key=\"amount\" value=\"10\""));
        assertTrue(heardFor(BroadcastActions.DM_ERROR, "fester.payment.submit").isEmpty());

        zone.sendRequest("tag", "fester.unknown", new Parent(""));
        // An unknown request type comes back as DM_ERROR with code 404.
        assertEquals(404, heardResponse(BroadcastActions.DM_ERROR, "fester.unknown").getIntExtra("code", 0));
    }

    @Test
    public void aLostServerIsReportedAndReconnected() throws Exception {
        int port = server.getPort();
        // Stopping the server is expected to produce CM_ERROR with code 999.
        server.stop();
        waitFor(() -> !heard(BroadcastActions.CM_ERROR).isEmpty());
        assertEquals(999, heard(BroadcastActions.CM_ERROR).get(0).getIntExtra("code", 0));

        // Reopened on the same port, so the app reconnects to the address it already holds; the
        // second CM_ONLINE marks the reconnect.
        server = startServer(port);
        waitFor(() -> heard(BroadcastActions.CM_ONLINE).size() == 2 && zone.isConnected());
    }

    @Test
    public void aPingMeasuresTheLink() throws Exception {
        // Fires the ping directly with the task currently held, rather than waiting for its
        // schedule.
        service.get().onPingDue(service.get().pingTask.get());
        // Integer.MAX_VALUE is the value the latency check waits to move away from; any smaller
        // value means a ping round trip was measured.
        waitFor(() -> zone.getPingLatency() < Integer.MAX_VALUE);
        assertTrue(server.received.get(server.received.size() - 1).contains("type=\"ping\""));
    }
}
