// Stand-in for Google Play services' GeofencingEvent: reads the transition that the stand-in
// GeofencingClient put into the fence's intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * fromIntent reads both extras once; a missing transition becomes -1, which hasError reports, and
 * missing ids give no triggering fences.
 */
public class GeofencingEvent {

    static final String TRANSITION = "com.google.android.gms.location.standin.TRANSITION";
    static final String REQUEST_IDS = "com.google.android.gms.location.standin.REQUEST_IDS";

    private final int transition;
    private final List<String> requestIds;

    private GeofencingEvent(int transition, List<String> requestIds) {
        this.transition = transition;
        this.requestIds = requestIds;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<String> requestIds = intent.getStringArrayListExtra(REQUEST_IDS);
        return new GeofencingEvent(intent.getIntExtra(TRANSITION, -1),
                requestIds == null ? new ArrayList<String>() : requestIds);
    }

    /** An intent that carries no transition. */
    public boolean hasError() {
        return transition == -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (String requestId : requestIds) {
            geofences.add(new Geofence.Fence(requestId, transition, Long.MAX_VALUE));
        }
        return geofences;
    }
}
