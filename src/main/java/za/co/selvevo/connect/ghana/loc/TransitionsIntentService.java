/*
 * Receives Play services geofencing intents and turns each enter, exit or dwell event into
 * GeofenceTransitionTask runs. The transition code is mapped to a GeofenceTransition label first.
 * Each triggering geofence is then matched by request id against the geofences saved in
 * GeofenceStore. Every match starts one task with that stored geofence's type, parent and the
 * label.
 */
package za.co.selvevo.connect.ghana.loc;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

import za.co.selvevo.connect.ghana.entity.Geofence;

public final class TransitionsIntentService extends IntentService {

    private static final String TAG = TransitionsIntentService.class.getSimpleName();

    public TransitionsIntentService() {
        // The name given to IntentService labels its worker thread; intents are handled one at a
        // time off the main thread.
        super(TransitionsIntentService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {

        String transitionLabel;
        com.google.android.gms.location.GeofencingEvent geofencingEvent = com.google.android.gms.location.GeofencingEvent.fromIntent(intent);

        // When hasError() is true the intent is ignored.
        if (!geofencingEvent.hasError()) {

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            switch (geofenceTransition) {
                case com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER: {
                    transitionLabel = GeofenceTransition.ENTER.getName();
                    break;
                }
                case com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT: {
                    transitionLabel = GeofenceTransition.EXIT.getName();
                    break;
                }
                case com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL: {
                    transitionLabel = GeofenceTransition.DWELL.getName();
                    break;
                }

                // Other transition codes are dropped without starting any task.
                default: {
                    return;
                }
            }

            List<com.google.android.gms.location.Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // The saved geofences are loaded once per intent rather than once per triggering
            // geofence.
            List<Geofence> geofences = (new GeofenceStore(getApplicationContext())).getGeofences();

            for (com.google.android.gms.location.Geofence triggered : triggeringGeofences) {

                for (Geofence geofence : geofences) {

                    // Each triggering geofence is compared with every stored one, so two stored
                    // entries sharing an id would each start their own task.
                    if (triggered.getRequestId().equals(geofence.getId())) {
                        new GeofenceTransitionTask(this, geofence.getType(), geofence.getParent(), transitionLabel).execute();
                    }
                }
            }
        }
    }
}
