/*
 * Turns server actions into fences that are kept on the device and watched. handleAction switches
 * on the action's type. A geofence is registered with the platform geofencing client and then
 * saved; deleting geofences removes every kept id from the client and clears the store. Beacon
 * fences and ranges are saved and then started in their own service; their delete actions clear
 * the store and stop that service. Only the two geofence actions return an Event, a DM_UPDATED one
 * with type "_geofence"; the other actions return null. restart replays every kept fence, so the
 * stores are the record of what should be watched.
 */
package za.co.selvevo.connect.ghana.loc;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.BeaconFence;
import za.co.selvevo.connect.ghana.entity.BeaconRange;
import za.co.selvevo.connect.ghana.entity.Geofence;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The fence handler: keeps the geofences, beacon fences and beacon ranges the server sends and has
 * them watched, geofences by the phone's geofencing, beacon fences by MonitorService and beacon
 * ranges by RangeService. A fence's trigger lists the transitions it reports (enter, exit, dwell).
 */
public class ActionBarController {

    /**
     * Used as the context for the stores, the services, the geofencing client and the connection
     * check.
     */
    private final FNBZone zone;
    private final GeofenceStore geofenceStore;
    private final BeaconFenceStore fenceStore;
    private final BeaconRangeStore rangeStore;

    public ActionBarController(FNBZone zone) {
        this.zone = zone;
        this.geofenceStore = new GeofenceStore(zone);
        this.fenceStore = new BeaconFenceStore(zone);
        this.rangeStore = new BeaconRangeStore(zone);
    }

    public Event handleAction(BaseEntity action) {
        if ("geofence".equals(action.getType())) {
            // If parsing gives null, nothing is registered or saved, yet the update event is still
            // returned.
            Geofence geofence = Geofence.fromXmlString(XmlTag.toXml(action));
            if (geofence != null) {
                // Registering comes first, so a geofence whose coordinates, radius or expiry fail
                // to parse throws here and is never saved.
                register(geofence);
                geofenceStore.save(geofence.getId(), geofence);
            }
            return new Event(BroadcastActions.DM_UPDATED).withExtra("type", "_geofence");
        }
        if ("deletegeofences".equals(action.getType())) {
            List<String> ids = new ArrayList<String>();
            // Only ids kept in the store are removed from the client.
            for (Geofence geofence : geofenceStore.getGeofences()) {
                ids.add(geofence.getId());
            }
            LocationServices.getGeofencingClient(zone).removeGeofences(ids);
            geofenceStore.clear();
            return new Event(BroadcastActions.DM_UPDATED).withExtra("type", "_geofence");
        }
        if ("beaconfence".equals(action.getType())) {
            // The parsed fence is used without a null check.
            BeaconFence fence = BeaconFence.fromEntity(action);
            fenceStore.save(fence.getId(), fence);
            monitor(fence);
        } else if ("beaconrange".equals(action.getType())) {
            BeaconRange range = BeaconRange.fromEntity(action);
            rangeStore.save(range.getId(), range);
            range(range);
        } else if ("deletebeaconfences".equals(action.getType())) {
            fenceStore.clear();
            // Stopping the service ends watching of every beacon fence at once; there is no
            // per-fence stop here.
            zone.stopService(new Intent(zone, MonitorService.class));
        } else if ("deletebeaconranges".equals(action.getType())) {
            rangeStore.clear();
            zone.stopService(new Intent(zone, RangeService.class));
        }
        return null;
    }

    public BeaconFenceStore getFenceStore() {
        return fenceStore;
    }

    public BeaconRangeStore getBeaconRangeStore() {
        return rangeStore;
    }

    /**
     * Hands a transition report to CM: over the live connection, or else as the first request of
     * the connection CM starts for it.
     */
    void report(Action trigger) {
        // trigger goes out as a broadcast intent or as the extras of a service start, so Action
        // must be an Intent.
        if (zone.isConnected()) {
            zone.sendBroadcast(trigger);
        } else {
            zone.startService(new Intent(zone, CM.class).putExtras(trigger));
        }
    }

    /**
     * The fences stay watched after the app closes: they are kept on the device and their
     * services run in the foreground.
     */
    public void close() {
    }

    /**
     * Starts watching the kept fences again, as after a reboot.
     */
    public void restart() {
        // Each kept geofence is registered again and each beacon fence or range restarts its
        // service, one call per entry.
        for (Geofence geofence : geofenceStore.getGeofences()) {
            register(geofence);
        }
        for (BeaconFence fence : fenceStore.getFences().values()) {
            monitor(fence);
        }
        for (BeaconRange range : rangeStore.getRanges().values()) {
            range(range);
        }
    }

    // The expiry is epoch milliseconds; the phone sends each transition to TransitionsIntentService.
    private void register(Geofence geofence) {
        // Builds a bitmask from substring matches on the trigger text; e.g. a trigger naming enter
        // and dwell gives ENTER | DWELL, and one naming none gives 0.
        int transitions = 0;
        if (geofence.getTrigger().contains(GeofenceTransition.ENTER.getEventName())) {
            transitions |= com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (geofence.getTrigger().contains(GeofenceTransition.EXIT.getEventName())) {
            transitions |= com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (geofence.getTrigger().contains(GeofenceTransition.DWELL.getEventName())) {
            transitions |= com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL;
        }
        // The duration is the expiry minus now, e.g. an expiry 60000 ms ahead gives 60000; dwell
        // time and responsiveness fall back to 0 when unparsable.
        com.google.android.gms.location.Geofence watched = new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(geofence.getId())
                .setCircularRegion(Double.parseDouble(geofence.getLatitude()), Double.parseDouble(geofence.getLongitude()),
                        Float.parseFloat(geofence.getRadius()))
                .setExpirationDuration(Long.parseLong(geofence.getExpiryDateTime()) - System.currentTimeMillis())
                .setTransitionTypes(transitions)
                .setLoiteringDelay(StringUtils.parseIntOrDefault(geofence.getDwellTime(), 0))
                .setNotificationResponsiveness(StringUtils.parseIntOrDefault(geofence.getNotificationResponsiveness(), 0))
                .build();
        // Request code 0 with FLAG_UPDATE_CURRENT makes every geofence share one PendingIntent to
        // TransitionsIntentService; fences are told apart by their request id.
        PendingIntent target = PendingIntent.getService(zone, 0, new Intent(zone, TransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.getGeofencingClient(zone)
                .addGeofences(new GeofencingRequest.Builder().addGeofence(watched).build(), target);
    }

    /**
     * Passes the fence id and its notification title and text to the shared start helper, once per
     * fence.
     */
    private void monitor(BeaconFence fence) {
        BeaconService.start(zone, MonitorService.class, fence.getId(), fence.getAndroidNotificationTitle(),
                fence.getAndroidNotificationText());
    }

    private void range(BeaconRange range) {
        BeaconService.start(zone, RangeService.class, range.getId(), range.getAndroidNotificationTitle(),
                range.getAndroidNotificationText());
    }
}
