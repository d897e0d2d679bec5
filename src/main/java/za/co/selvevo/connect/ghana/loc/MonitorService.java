/*
 * Concrete beacon service. It goes to the foreground on each start command and binds the beacon
 * manager in onCreate. When the library connects, onIBeaconServiceConnect sets background mode and
 * a FenceStateNotifier, then clears and re-registers every stored fence. Each registered fence
 * gets a monitoring region plus a timer that fires at its expiry time, and expireFence then
 * removes the fence and stops the service once the store is empty. Region callbacks reach
 * onFenceStateChanged, which reports a state only when it is the first for a fence or differs from
 * the last one. The fence store is reached through the application object cast to FNBZone.
 */
package za.co.selvevo.connect.ghana.loc;

import android.app.Service;
import android.content.Intent;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BeaconFence;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class MonitorService extends BeaconService implements com.radiusnetworks.ibeacon.IBeaconConsumer {

    // private member data
    private static final String TAG = MonitorService.class.getSimpleName();

    private void registerFence(BeaconFence fence) {
        // Nothing happens unless beaconManager is set and bound to this service. Fences without a
        // uuid are skipped.
        if (beaconManager != null && beaconManager.isBound(this)) {
            if (!StringUtils.isEmpty(fence.getUuid())) {

                // Empty major or minor values stay null instead of becoming a number; a
                // non-numeric value throws NumberFormatException, which this method does not
                // catch.
                Integer major = null;
                if (!StringUtils.isEmpty(fence.getMajor())) {
                    major = Integer.parseInt(fence.getMajor());
                }

                Integer minor = null;
                if (!StringUtils.isEmpty(fence.getMinor())) {
                    minor = Integer.parseInt(fence.getMinor());
                }

                // create region
                com.radiusnetworks.ibeacon.Region fenceRegion = new com.radiusnetworks.ibeacon.Region(fence.getId(), fence.getUuid(), major, minor);

                // register region and schedule its expiry
                try {
                    beaconManager.startMonitoringBeaconsInRegion(fenceRegion);
                    // The expiry string is parsed as epoch milliseconds; for example, an expiry
                    // 5000 ms from now gives a delay of 5000, and an expiry in the past is clamped
                    // to 0 so it fires at once.
                    long delay = Long.parseLong(fence.getExpiryDateTime()) - System.currentTimeMillis();
                    if (delay < 0) {
                        delay = 0;
                    }
                    // The timer is keyed by fence id, the key expireFence cancels; an earlier
                    // task for the fence is cancelled first, so only this expiry stays scheduled.
                    cancelTimer(fence.getId());
                    scheduleTimer(fence.getId(), delay, new FenceExpiryTask(this, fence));
                } catch (RemoteException e) {
                }

            }
        }
    }

    private void unregisterFence(BeaconFence fence) {
        if (beaconManager != null && beaconManager.isBound(this)) {
            if (!StringUtils.isEmpty(fence.getUuid())) {

                Integer major = null;
                if (!StringUtils.isEmpty(fence.getMajor())) {
                    major = Integer.parseInt(fence.getMajor());
                }

                Integer minor = null;
                if (!StringUtils.isEmpty(fence.getMinor())) {
                    minor = Integer.parseInt(fence.getMinor());
                }

                // create region
                com.radiusnetworks.ibeacon.Region fenceRegion = new com.radiusnetworks.ibeacon.Region(fence.getId(), fence.getUuid(), major, minor);

                // unregister region
                try {
                    // The region is rebuilt from the same fields as in registerFence, so it
                    // matches the one that was started.
                    beaconManager.stopMonitoringBeaconsInRegion(fenceRegion);
                } catch (RemoteException e) {
                }

            }
        }
    }

    private void unregisterAllFences() {
        HashMap<String, BeaconFence> fences = getFences();
        if (fences != null) {
            for (Map.Entry<String, BeaconFence> entry : fences.entrySet()) {
                unregisterFence(entry.getValue());
            }
        }
    }

    @Override
    public final void onIBeaconServiceConnect() {
        // Only called after the bind in onCreate connects, so beaconManager is set here.
        beaconManager.setBackgroundMode(this, true);
        beaconManager.setMonitorNotifier(new FenceStateNotifier(this));

        // clear all registered fences
        unregisterAllFences();

        // register the saved fences
        HashMap<String, BeaconFence> fences = getFences();
        // Unregistering everything first means no region is left over from an earlier connection
        // when the stored fences are registered again.
        if (fences != null) {
            for (Map.Entry<String, BeaconFence> entry : fences.entrySet()) {
                registerFence(entry.getValue());
            }
        }
    }

    // helpers

    // drops an expired fence and stops the service once no fences remain
    void expireFence(BeaconFence fence) {
        // Order matters: the timer, then the monitoring region, then the stored fence, and only
        // then the emptiness check.
        cancelTimer(fence.getId());
        unregisterFence(fence);
        ((FNBZone) getApplicationContext()).getFenceHandler().getFenceStore().removeFence(fence.getId());
        HashMap<String, BeaconFence> fences = getFences();
        // A null store does not stop the service; only an empty map does.
        if (fences != null && fences.isEmpty()) {
            // Stopping this class by intent ends the running instance, which leads to onDestroy.
            stopService(new Intent(getApplicationContext(), MonitorService.class));
        }
    }

    final HashMap<String, BeaconFence> getFences() {
        return ((FNBZone) getApplicationContext()).getFenceHandler().getFenceStore().getFences();
    }

    private BeaconFence findFence(String fenceId) {
        return ((FNBZone) getApplicationContext()).getFenceHandler().getFenceStore().getFence(fenceId);
    }

    // Android service implementation

    @Override
    public final void onCreate() {
        // invoke superclass
        super.onCreate();

        // initialise the beacon manager
        if (beaconManager != null) {
            // Binding is asynchronous; fences are registered later, in onIBeaconServiceConnect.
            beaconManager.bind(this);
        }
    }

    @Override
    public final void onDestroy() {
        // invoke superclass
        super.onDestroy();

        // remove fences
        unregisterAllFences();

        // destroy the beacon manager
        beaconManager.unBind(this);
        // Setting this to null makes the guards in registerFence and unregisterFence skip any
        // later call.
        beaconManager = null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            // A sticky restart delivers a null intent; returning START_NOT_STICKY here means the
            // service is not restarted again unless a new start command arrives.
            return Service.START_NOT_STICKY;
        }

        // fetch beacon id from data
        String beaconId = StringUtils.isEmpty(intent.getStringExtra("beaconId")) ? "" : intent.getStringExtra("beaconId");
        // Missing or empty extras become "", so the notification and the lookup always get a
        // non-null string.
        String notificationTitle = StringUtils.isEmpty(intent.getStringExtra("notificationTitle")) ? "" : intent.getStringExtra("notificationTitle");
        String notificationText = StringUtils.isEmpty(intent.getStringExtra("notificationText")) ? "" : intent.getStringExtra("notificationText");

        // start service in foreground
        startForegroundNotification(9999, notificationTitle, notificationText);

        // check fence
        BeaconFence fence = findFence(beaconId);
        // Unregistering then registering restarts monitoring and replaces the expiry timer for
        // this fence; an unknown id still leaves the service in the foreground.
        if (fence != null) {
            unregisterFence(fence);
            // If the manager has not connected yet, both calls do nothing, and the fence is picked
            // up in onIBeaconServiceConnect if it is in the store.
            registerFence(fence);
        }

        // service will get reset if killed
        return Service.START_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        if (beaconManager != null) {
            beaconManager.unBind(this);
        }
        return super.onUnbind(intent);
    }

    public final void onFenceStateChanged(com.radiusnetworks.ibeacon.Region region, GeofenceTransition state) {
        // The unique id was set to the fence id in registerFence; callbacks for fences no longer
        // in the store are dropped.
        BeaconFence fence = findFence(region.getUniqueId());

        if (fence != null) {
            GeofenceTransition prevState = regionStates.get(fence.getId());
            if (prevState != null) {
                // Compared by reference, so a repeated state such as two identical callbacks in a
                // row is reported only once.
                if (state != prevState) {
                    // report the different state
                    reportState(state, fence.getTrigger(), fence.getType(), fence.getParent(), fence.getUuid(), fence.getMajor(), fence.getMinor());
                    // The state is stored even when reportState filtered it out by trigger, so
                    // later comparisons use the last state seen, not the last one reported.
                    regionStates.put(fence.getId(), state);
                }
            } else {
                // report the first state
                reportState(state, fence.getTrigger(), fence.getType(), fence.getParent(), fence.getUuid(), fence.getMajor(), fence.getMinor());
                regionStates.put(fence.getId(), state);
            }
        }
    }
}
