/*
 * Tests the location side of the app: geofences fetched from the server or dispatched as actions,
 * beacon fences and ranges, their expiry, Bluetooth switching, restoring after boot, and caching a
 * location fix. Each test drives the app through FNBZone.dispatchAction or a server request, then
 * watches which services the app asks the system to start. It runs those services by hand with run
 * and checks the requests the StandInServer records. started and sent poll through CMTest.waitFor,
 * so they run the main looper while waiting and fail once its timeout passes. setUp points the
 * connection preferences at the server and turns Bluetooth on; tearDown destroys each service that
 * run built and then stops the server.
 */
package za.co.selvevo.connect.ghana.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xml.sax.helpers.AttributesImpl;

import stubs.server.StandInServer;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.StartReceiver;
import za.co.selvevo.connect.ghana.cache.elements.GenericElement;
import za.co.selvevo.connect.ghana.entity.BeaconFence;
import za.co.selvevo.connect.ghana.entity.BeaconRange;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.net.CMTest;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

/**
 * The fence handler and the location services, against the stand-in server and the stand-ins of
 * the phone's geofencing and the iBeacon library, which a test hands transitions and sightings.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * One UUID for every beacon element and every sighting, so the sightings match the fences and
     * ranges the tests dispatch.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private final FNBZone zone = (FNBZone) RuntimeEnvironment.getApplication();
    /**
     * Starts already taken off the shadow's queue but not yet claimed, so waiting for one service
     * does not lose the starts of another.
     */
    private final List<Intent> started = new ArrayList<Intent>();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back with
        // getPort and written to the preferences.
        server = new StandInServer(0, new File("stubs/data"), new File("target/standin.p12"), "standin".toCharArray());
        // commit writes synchronously, so host and port are stored before any test starts a
        // service that connects.
        zone.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putInt("port", server.getPort()).commit();
        // Each test begins with the adapter on; the Bluetooth test depends on this to see
        // stopbluetooth turn it off.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @After
    public void tearDown() throws Exception {
        // Services are destroyed before the server stops, so none of them is left running against
        // a closed port.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop();
    }

    /** The next start the app asked of this service, as the system hands it over. */
    private Intent started(Class<?> service) throws InterruptedException {
        // Drains every queued start into started on each poll, so starts of other services stay
        // available to later calls.
        CMTest.waitFor(() -> {
            for (Intent next; (next = shadowOf(zone).getNextStartedService()) != null; ) {
                started.add(next);
            }
            return started.stream().anyMatch(intent -> service.getName().equals(intent.getComponent().getClassName()));
        });
        // Claims only the first matching start: if MonitorService was started twice, the second
        // call gets the second intent rather than the first again.
        Intent intent = started.stream().filter(i -> service.getName().equals(i.getComponent().getClassName())).findFirst().get();
        started.remove(intent);
        return intent;
    }

    /** The first request the server received holding this element. */
    private String sent(String element) throws InterruptedException {
        // Requests are kept in arrival order, so findFirst gives the earliest one holding the
        // element once the wait sees it.
        CMTest.waitFor(() -> server.received.stream().anyMatch(request -> request.contains(element)));
        return server.received.stream().filter(request -> request.contains(element)).findFirst().get();
    }

    private <T extends Service> T run(Class<T> service, Intent intent) {
        // The service is created and handed the intent with flags 0 and start id 1, as the system
        // would start it once.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Attributes come as name and value pairs: action("x", "id", "g2") gives one attribute
     * id="g2", and action("deletegeofences") gives none; an odd count throws at attributes[i + 1].
     */
    private static GenericElement action(String tag, String... attributes) {
        AttributesImpl all = new AttributesImpl();
        for (int i = 0; i < attributes.length; i += 2) {
            all.addAttribute("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
        }
        return GenericElement.fromAttributes(tag, all);
    }

    /**
     * Parent is "p-" plus the id, expiry is an hour (3600000 ms) from now, and dwell_time is left
     * empty.
     */
    private static GenericElement geofence(String id) {
        return action("geofence", "id", id, "parent", "p-" + id, "type", "fester.geofence.trigger", "latitude", "-26.1",
                "longitude", "28.0", "radius", "100", "trigger", "enter", "android_notification_responsiveness", "0",
                "expiry_date_time", String.valueOf(System.currentTimeMillis() + 3600000), "dwell_time", "");
    }

    /**
     * expiresIn is added to the current time in milliseconds: 1000 makes an element that expires
     * during the tests' waits, 3600000 one that outlasts the test.
     */
    private static GenericElement beacon(String tag, String id, String trigger, long expiresIn) {
        return action(tag, "id", id, "uuid", UUID, "major", "1", "minor", "2", "radius", "5", "trigger", trigger,
                "type", "fester.beacon.trigger", "parent", "shop-" + id,
                "expiry_date_time", String.valueOf(System.currentTimeMillis() + expiresIn),
                "android_notification_title", "Nearby", "android_notification_text", "Watching " + id);
    }

    @Test
    public void aGeofenceFromTheServerIsKeptWatchedAndItsTransitionsReported() throws Exception {
        // The service is started with an empty intent, and the geofences are asked of the server,
        // whose answer supplies "branch-12" as the parent.
        run(CM.class, new Intent());
        CMTest.waitFor(zone::isConnected);
        zone.sendRequest("geofences", "fester.geofences.get", new Parent(""));
        CMTest.waitFor(() -> !new GeofenceStore(zone).getGeofences().isEmpty());
        assertEquals("branch-12", new GeofenceStore(zone).getGeofences().get(0).getParent());
        // The fence is watched on the phone, but an exit is refused because it is not among the
        // triggers the server gave.
        assertFalse("exit is not in its trigger", GeofencingClient.transition("g1", Geofence.GEOFENCE_TRANSITION_EXIT));

        assertTrue(GeofencingClient.transition("g1", Geofence.GEOFENCE_TRANSITION_DWELL));
        Intent transition = started(TransitionsIntentService.class);
        // The built service handles the intent the app started it with directly, so the report
        // runs on the test thread.
        Robolectric.buildIntentService(TransitionsIntentService.class, transition).create().get().onHandleIntent(transition);
        String report = sent("<geofencetrigger");
        assertTrue(report, report.contains("type=\"fester.geofence.trigger\"") && report.contains("<parent id=\"branch-12\"")
                && report.contains("<geofencetrigger status=\"DWELL\""));
    }

    @Test
    public void deleteGeofencesDropsThemFromTheStoreAndThePhone() {
        // Dispatched as an action with no server involved, the fence is both stored and handed to
        // geofencing.
        zone.dispatchAction(geofence("g2"));
        assertEquals(1, new GeofenceStore(zone).getGeofences().size());
        assertTrue(GeofencingClient.transition("g2", Geofence.GEOFENCE_TRANSITION_ENTER));

        // deletegeofences carries no attributes and clears both the store and the watched fences.
        zone.dispatchAction(action("deletegeofences"));
        assertTrue(new GeofenceStore(zone).getGeofences().isEmpty());
        assertFalse(GeofencingClient.transition("g2", Geofence.GEOFENCE_TRANSITION_ENTER));
    }

    @Test
    public void aBeaconFenceReportsTheEventsItsTriggerAsksFor() throws Exception {
        zone.dispatchAction(beacon("beaconfence", "f1", "enter", 3600000));
        run(MonitorService.class, started(MonitorService.class));

        // Distance 3.0 is well inside the fence's radius of 5, so this sighting counts as an
        // enter.
        IBeaconManager.sight(UUID, 1, 2, 3.0);
        // The report leaves as a start of CM, which the test takes and runs itself below.
        Intent report = started(CM.class);
        IBeaconManager.lose(UUID, 1, 2);
        // Offline, CM starts with the report and sends it first.
        run(CM.class, report);
        String sent = sent("<beacontrigger");
        // Apart from the push registration, the beacon report must be the first request the server
        // saw.
        assertEquals(server.received.stream().filter(first -> !first.contains("fester.push.register")).findFirst().get(), sent);
        assertTrue(sent, sent.contains("type=\"fester.beacon.trigger\"") && sent.contains("<parent id=\"shop-f1\"")
                && sent.contains("event=\"enter\"") && sent.contains("uuid=\"" + UUID + "\"")
                && sent.contains("major=\"1\"") && sent.contains("minor=\"2\""));
        // The loss starts nothing further, because the fence's trigger is "enter" only.
        assertNull("exit is not in its trigger", shadowOf(zone).getNextStartedService());
    }

    @Test
    public void fencesAndRangesExpireAtTheirTimeAndTheirServicesStopWhenNoneRemain() throws Exception {
        // Both elements expire 1000 ms after dispatch, well inside the 15 s that waitFor allows.
        zone.dispatchAction(beacon("beaconfence", "f2", "enter", 1000));
        zone.dispatchAction(beacon("beaconrange", "r2", "enter", 1000));
        run(MonitorService.class, started(MonitorService.class));
        run(RangeService.class, started(RangeService.class));
        // The range is kept in its own store, so the fence store holds only the fence.
        assertEquals(1, zone.getFenceHandler().getFenceStore().getFences().size());

        CMTest.waitFor(() -> zone.getFenceHandler().getFenceStore().getFences().isEmpty()
                && zone.getFenceHandler().getBeaconRangeStore().getRanges().isEmpty());
        List<String> stopped = new ArrayList<String>();
        CMTest.waitFor(() -> {
            // Stops are drained into stopped on each poll, since the two services may stop on
            // different rounds.
            for (Intent next; (next = shadowOf(zone).getNextStoppedService()) != null; ) {
                stopped.add(next.getComponent().getClassName());
            }
            return stopped.contains(MonitorService.class.getName()) && stopped.contains(RangeService.class.getName());
        });
    }

    @Test
    public void aFenceAndARangeSentAgainWithALaterExpiryAreKeptPastTheirFirstTime() throws Exception {
        zone.dispatchAction(beacon("beaconfence", "f4", "enter", 1000));
        zone.dispatchAction(beacon("beaconrange", "r4", "enter", 1000));
        MonitorService monitor = run(MonitorService.class, started(MonitorService.class));
        RangeService ranger = run(RangeService.class, started(RangeService.class));

        // The same ids sent again with an hour's expiry; the counts of 1 below show they replaced
        // the first entries rather than adding to them.
        zone.dispatchAction(beacon("beaconfence", "f4", "enter", 3600000));
        zone.dispatchAction(beacon("beaconrange", "r4", "enter", 3600000));
        // Start id 2 is a second start of the running services, carrying the renewed elements.
        monitor.onStartCommand(started(MonitorService.class), 0, 2);
        ranger.onStartCommand(started(RangeService.class), 0, 2);
        // Two seconds is past the first expiry of 1000 ms, so the elements only survive if the
        // later expiry took effect.
        Thread.sleep(2000);
        assertEquals(1, zone.getFenceHandler().getFenceStore().getFences().size());
        assertEquals(1, zone.getFenceHandler().getBeaconRangeStore().getRanges().size());
    }

    @Test
    public void aBeaconWithinItsRangesRadiusReportsEnterAndBeyondItExit() throws Exception {
        zone.dispatchAction(beacon("beaconrange", "r1", "enter,exit", 3600000));
        run(RangeService.class, started(RangeService.class));

        // With a radius of 5, a distance of 5.0 counts as within the range and gives enter.
        IBeaconManager.sight(UUID, 1, 2, 5.0);
        assertEquals("enter", started(CM.class).getStringExtra("event"));
        // 5.5 lies beyond the radius, so the same beacon now gives exit, with the range's parent
        // "shop-r1".
        IBeaconManager.sight(UUID, 1, 2, 5.5);
        Intent exit = started(CM.class);
        assertEquals("exit", exit.getStringExtra("event"));
        assertEquals("shop-r1", exit.getStringExtra("parent"));
    }

    @Test
    public void theBluetoothActionsSwitchTheAdapterAndRangingFollowsIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        zone.dispatchAction(beacon("beaconrange", "r3", "enter", 3600000));
        run(RangeService.class, started(RangeService.class));
        IBeaconManager.sight(UUID, 1, 2, 1.0);
        assertEquals("enter", started(CM.class).getStringExtra("event"));

        zone.dispatchAction(action("stopbluetooth"));
        assertFalse(adapter.isEnabled());
        // The state broadcasts are sent by the test after each switch, so the range service sees
        // the adapter go off and on.
        zone.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        zone.dispatchAction(action("startbluetooth"));
        assertTrue(adapter.isEnabled());
        zone.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Runs the main looper so both broadcasts are delivered before the next sighting.
        shadowOf(Looper.getMainLooper()).idle();

        // The same distance as before gives enter again, so the state was cleared while Bluetooth
        // was off.
        IBeaconManager.sight(UUID, 1, 2, 1.0);
        assertEquals("the state is reported afresh", "enter", started(CM.class).getStringExtra("event"));
    }

    @Test
    public void afterBootStartReceiverWatchesTheKeptFencesAgain() throws Exception {
        // All three stores are written directly, so only the kept data, not a dispatch, can lead
        // to watching them.
        new GeofenceStore(zone).save("g3", za.co.selvevo.connect.ghana.entity.Geofence.fromXmlString(XmlTag.toXml(geofence("g3"))));
        zone.getFenceHandler().getFenceStore().save("f3", BeaconFence.fromEntity(beacon("beaconfence", "f3", "enter", 3600000)));
        zone.getFenceHandler().getBeaconRangeStore().save("r3", BeaconRange.fromEntity(beacon("beaconrange", "r3", "enter", 3600000)));
        // Saving to the store alone does not register the fence with geofencing.
        assertFalse(GeofencingClient.transition("g3", Geofence.GEOFENCE_TRANSITION_ENTER));

        // The boot broadcast is delivered to the receiver by hand; it re-registers the geofence
        // and starts one service per kept fence and range.
        new StartReceiver().onReceive(zone, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(GeofencingClient.transition("g3", Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals("f3", started(MonitorService.class).getStringExtra("beaconId"));
        assertEquals("r3", started(RangeService.class).getStringExtra("beaconId"));
    }

    @Test
    public void aLocationFixIsKeptAsTheReceiverWritesIt() {
        // A fix with known values, so each value can be checked as written back.
        Location fix = new Location("gps");
        fix.setLatitude(-26.1076);
        fix.setLongitude(28.0567);
        fix.setAccuracy(12f);
        fix.setTime(1700000000000L);
        new LocationChangedReceiver().onReceive(zone, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));

        SharedPreferences cache = zone.getSharedPreferences("cache", Context.MODE_PRIVATE);
        assertEquals("gps", cache.getString("location.provider", ""));
        // The cache keeps floats, so the expected values are float literals compared with a delta
        // of 0.
        assertEquals(-26.1076f, cache.getFloat("location.latitude", 0), 0);
        assertEquals(28.0567f, cache.getFloat("location.longitude", 0), 0);
        assertEquals(12f, cache.getFloat("location.accuracy", 0), 0);
        assertEquals(1700000000000L, cache.getLong("location.timestamp", 0));
        // Only the presence of the wifi and cell keys is checked, since their values come from the
        // phone's state.
        assertTrue(cache.contains("location.wifi") && cache.contains("location.gsm.cid"));
    }
}
