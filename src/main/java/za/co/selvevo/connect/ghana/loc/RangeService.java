/*
 * Ranges iBeacon regions built from the stored BeaconRange records and turns each distance reading
 * into an enter or exit report. The range map lives in the application's fence handler store, not
 * in this service, so every lookup reads the current store. Ranging only starts once the beacon
 * manager is bound, so onIBeaconServiceConnect restarts every stored range, and onStartCommand
 * restarts a single named one. Each started range gets an expiry timer keyed by its id; on expiry
 * the range leaves the store, and the service stops itself once the store is empty.
 */
package za.co.selvevo.connect.ghana.loc;

import android.app.Service;
import android.content.Intent;
import android.os.RemoteException;

import java.util.HashMap;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BeaconRange;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class RangeService extends BeaconService implements com.radiusnetworks.ibeacon.IBeaconConsumer {

    private static final String TAG = RangeService.class.getSimpleName();

    /**
     * Does nothing unless the manager is bound and the range has a UUID; an empty major or minor
     * is passed to the Region as null rather than parsed, and the range id becomes the region's
     * unique id.
     */
    private void startRanging(BeaconRange beaconRange) {

        if ((beaconManager != null && beaconManager.isBound(this)) && !StringUtils.isEmpty(beaconRange.getUuid())) {

            Integer major = null, minor = null;

            if (!StringUtils.isEmpty(beaconRange.getMajor())) {
                major = Integer.parseInt(beaconRange.getMajor());
            }

            if (!StringUtils.isEmpty(beaconRange.getMinor())) {
                minor = Integer.parseInt(beaconRange.getMinor());
            }

            com.radiusnetworks.ibeacon.Region region = new com.radiusnetworks.ibeacon.Region(beaconRange.getId(), beaconRange.getUuid(), major, minor);

            try {
                beaconManager.startRangingBeaconsInRegion(region);

                // The expiry string is read as epoch milliseconds, e.g. an expiry 60000 ms after
                // now gives a delay of 60000, while a past expiry gives a negative delay that is
                // clamped to 0 so the timer fires at once.
                long delay = Long.parseLong(beaconRange.getExpiryDateTime()) - System.currentTimeMillis();

                if (delay < 0) {
                    delay = 0;
                }

                // An earlier task for the range is cancelled first, so only this expiry stays
                // scheduled.
                cancelTimer(beaconRange.getId());
                scheduleTimer(beaconRange.getId(), delay, new RangeCallback(this, beaconRange));

            } catch (RemoteException e) {
                // The range is simply not started when the beacon service cannot be reached.
            }
        }
    }

    // Called when a range's timer fires: drops the range and stops the service once none are left.
    static void onRangeExpired(RangeService service, BeaconRange beaconRange) {
        // The timer is cancelled and ranging stopped before the range is removed from the store,
        // and the emptiness check comes last so it sees this removal; a null map never stops the
        // service.
        service.cancelTimer(beaconRange.getId());
        service.stopRanging(beaconRange);
        ((FNBZone) service.getApplicationContext()).getFenceHandler().getBeaconRangeStore().removeRange(beaconRange.getId());

        HashMap<String, BeaconRange> ranges = service.getRanges();

        if (ranges != null && ranges.isEmpty()) {
            service.stopService(new Intent(service.getApplicationContext(), RangeService.class));
        }
    }

    /**
     * Reads the shared store on every call, so callers see ranges added or removed elsewhere
     * without any caching here.
     */
    final HashMap<String, BeaconRange> getRanges() {
        return ((FNBZone) getApplicationContext()).getFenceHandler().getBeaconRangeStore().getRanges();
    }

    private BeaconRange getRange(String id) {
        return ((FNBZone) getApplicationContext()).getFenceHandler().getBeaconRangeStore().getRange(id);
    }

    /**
     * Rebuilds the region from the same fields and id as startRanging, so the stop request names
     * the region that was started; it is skipped under the same unbound or missing UUID
     * conditions.
     */
    private void stopRanging(BeaconRange beaconRange) {

        if ((beaconManager != null && beaconManager.isBound(this)) && !StringUtils.isEmpty(beaconRange.getUuid())) {

            Integer major = null, minor = null;

            if (!StringUtils.isEmpty(beaconRange.getMajor())) {
                major = Integer.parseInt(beaconRange.getMajor());
            }

            if (!StringUtils.isEmpty(beaconRange.getMinor())) {
                minor = Integer.parseInt(beaconRange.getMinor());
            }

            com.radiusnetworks.ibeacon.Region region = new com.radiusnetworks.ibeacon.Region(beaconRange.getId(), beaconRange.getUuid(), major, minor);

            try {
                beaconManager.stopRangingBeaconsInRegion(region);

            } catch (RemoteException e) {
                // Nothing to stop when the beacon service cannot be reached.
            }
        }
    }

    /**
     * A null map stops nothing.
     */
    private void stopAllRanging() {

        HashMap<String, BeaconRange> ranges = getRanges();

        if (ranges != null) {
            for (HashMap.Entry<String, BeaconRange> entry : ranges.entrySet()) {
                stopRanging(entry.getValue());
            }
        }
    }

    /**
     * Sets background mode and the notifier before any ranging starts, then stops and restarts
     * every stored range so each one ranges once with a freshly scheduled expiry.
     */
    @Override
    public final void onIBeaconServiceConnect() {

        beaconManager.setBackgroundMode(this, true);
        beaconManager.setRangeNotifier(new BeaconListener(this));

        stopAllRanging();

        HashMap<String, BeaconRange> ranges = getRanges();

        if (ranges != null) {
            for (HashMap.Entry<String, BeaconRange> entry : ranges.entrySet()) {
                startRanging(entry.getValue());
            }
        }
    }

    /**
     * The region's unique id is the range id given in startRanging, so unknown regions are
     * ignored; with radius "5", a distance of 3.2 or exactly 5 gives ENTER and 7.0 gives EXIT.
     */
    public final void onRangeChanged(com.radiusnetworks.ibeacon.Region regionIn, double distanceIn) {

        BeaconRange beaconRange = getRange(regionIn.getUniqueId());

        if (beaconRange != null) {

            GeofenceTransition transition;

            if (Double.parseDouble(beaconRange.getRadius()) >= distanceIn) {
                transition = (GeofenceTransition.ENTER);
            } else {
                transition = (GeofenceTransition.EXIT);
            }

            // The first reading for an id is always reported; after that a report is sent only
            // when the state flips, so repeated ENTER readings stay silent.
            GeofenceTransition previousTransition = regionStates.get(beaconRange.getId());

            if (previousTransition != null) {
                if (transition != previousTransition) {
                    reportState(transition, beaconRange.getTrigger(), beaconRange.getType(), beaconRange.getParent(), beaconRange.getUuid(), beaconRange.getMajor(), beaconRange.getMinor());
                    regionStates.put(beaconRange.getId(), transition);
                }
            } else {
                reportState(transition, beaconRange.getTrigger(), beaconRange.getType(), beaconRange.getParent(), beaconRange.getUuid(), beaconRange.getMajor(), beaconRange.getMinor());
                regionStates.put(beaconRange.getId(), transition);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding leads the library to call onIBeaconServiceConnect, which starts the ranging.
        if (beaconManager != null) {
            beaconManager.bind(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ranging is stopped while the manager is still bound, because stopRanging does nothing
        // once it is unbound; clearing the field afterwards makes later ranging calls skip.
        stopAllRanging();
        beaconManager.unBind(this);
        beaconManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;

        if (intent != null) {

            // A missing or empty extra becomes "", which is then looked up as an ordinary range
            // id.
            String beaconId = (!StringUtils.isEmpty(intent.getStringExtra("beaconId")) ? intent.getStringExtra("beaconId") : "");
            String notificationTitle = (!StringUtils.isEmpty(intent.getStringExtra("notificationTitle")) ? intent.getStringExtra("notificationTitle") : "");
            String notificationText = (!StringUtils.isEmpty(intent.getStringExtra("notificationText")) ? intent.getStringExtra("notificationText") : "");

            // The foreground notification is posted for every non-null intent, whether or not the
            // range is found.
            startForegroundNotification(0x270e, notificationTitle, notificationText);

            BeaconRange beaconRange = getRange(beaconId);

            if (beaconRange != null) {
                // Stopping first replaces any earlier region and timer for this id, so a repeated
                // start command leaves one active expiry.
                stopRanging(beaconRange);
                startRanging(beaconRange);
            }

            result = Service.START_STICKY;

        } else {

            // A null intent, which is what the system delivers when it recreates a sticky service,
            // starts nothing and returns START_NOT_STICKY.
            result = Service.START_NOT_STICKY;
        }
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        if (beaconManager != null) {
            beaconManager.unBind(this);
        }

        return super.onUnbind(intent);
    }
}
