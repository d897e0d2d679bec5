// Stand-in for Google Play services' GeofencingClient and the phone's location service behind it,
// which are not here. It keeps the fences registered on this device with the PendingIntent each
// names; a run hands it a transition (transition(requestId, type)) and it sends that intent, as the
// phone does when it sees one, for a fence that is registered, asks for that transition and has not
// expired.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeofencingClient {

    /** The fences registered on this device, by request id. */
    private static final Map<String, Registration> registered = new ConcurrentHashMap<String, Registration>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    /** A fence with an id already registered replaces it. */
    public void addGeofences(GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.getGeofences()) {
            registered.put(geofence.getRequestId(), new Registration((Geofence.Fence) geofence, intent, context));
        }
    }

    public void removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            registered.remove(requestId);
        }
    }

    /**
     * The phone sees the transition (Geofence.GEOFENCE_TRANSITION_*) of the fence with this id:
     * true when the fence's intent was sent.
     */
    public static boolean transition(String requestId, int transitionType) {
        Registration registration = registered.get(requestId);
        if (registration == null || (registration.fence.transitionTypes & transitionType) == 0) {
            return false;
        }
        if (registration.fence.expiresAt <= System.currentTimeMillis()) {
            registered.remove(requestId);
            return false;
        }
        ArrayList<String> requestIds = new ArrayList<String>();
        requestIds.add(requestId);
        Intent event = new Intent().putExtra(GeofencingEvent.TRANSITION, transitionType)
                .putStringArrayListExtra(GeofencingEvent.REQUEST_IDS, requestIds);
        try {
            registration.intent.send(registration.context, 0, event);
            return true;
        } catch (PendingIntent.CanceledException e) {
            registered.remove(requestId);
            return false;
        }
    }

    private static final class Registration {
        final Geofence.Fence fence;
        final PendingIntent intent;
        final Context context;

        Registration(Geofence.Fence fence, PendingIntent intent, Context context) {
            this.fence = fence;
            this.intent = intent;
            this.context = context;
        }
    }
}
