// Stand-in for Google Play services' Geofence (geofencing API): the phone's location service that
// watches the regions is not here. GeofencingClient keeps the fences built here, and a run hands it
// the transitions.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Where the phone would watch. A run here hands the transitions itself, so the region is
         * not kept.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** How long the phone waits inside before a dwell; a run decides that here. */
        public Builder setLoiteringDelay(int delayMillis) {
            return this;
        }

        /** How soon the phone reports; a run decides that here. */
        public Builder setNotificationResponsiveness(int responsivenessMillis) {
            return this;
        }

        public Geofence build() {
            return new Fence(requestId, transitionTypes, System.currentTimeMillis() + expirationDuration);
        }
    }

    /** A fence as the stand-in keeps it: its id, the transitions it asks for and when it expires. */
    final class Fence implements Geofence {
        final String requestId;
        final int transitionTypes;
        final long expiresAt;

        Fence(String requestId, int transitionTypes, long expiresAt) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.expiresAt = expiresAt;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
