package za.co.selvevo.connect.ghana.loc;

import android.content.Context;
import android.os.AsyncTask;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;

/**
 * Reports a geofence's transition to the server through CM's geofence trigger: the request type,
 * the geofence's parent and the transition's name.
 */
final class GeofenceTransitionTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String type;
    private final String parent;
    private final String label;

    GeofenceTransitionTask(Context context, String type, String parent, String label) {
        this.context = context.getApplicationContext();
        this.type = type;
        this.parent = parent;
        this.label = label;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ((FNBZone) context).getFenceHandler().report(new Action(ActionNames.CM_GEOFENCE_TRIGGER)
                .withExtra("type", type).withExtra("parent", parent).withExtra("event", label));
        return null;
    }
}
