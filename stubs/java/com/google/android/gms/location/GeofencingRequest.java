// Stand-in for Google Play services' GeofencingRequest: the fences handed to GeofencingClient at once.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * build() copies the builder's list, so fences added afterwards leave a built request unchanged.
 */
public final class GeofencingRequest {

    private final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<Geofence>(geofences));
        }
    }
}
