package za.co.selvevo.connect.ghana.loc;

import android.os.AsyncTask;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;

/**
 * Reports a beacon fence's or range's event to the server through CM's beacon trigger: the
 * request type, the parent, the event and the beacon's uuid, major and minor.
 */
final class StateReportTask extends AsyncTask<Void, Void, Void> {

    private final BeaconService service;
    private final String type;
    private final String parent;
    private final String event;
    private final String uuid;
    private final String major;
    private final String minor;

    StateReportTask(BeaconService service, String type, String parent, String event, String uuid, String major, String minor) {
        this.service = service;
        this.type = type;
        this.parent = parent;
        this.event = event;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ((FNBZone) service.getApplicationContext()).getFenceHandler().report(new Action(ActionNames.CM_BEACON_TRIGGER)
                .withExtra("type", type).withExtra("parent", parent).withExtra("event", event)
                .withExtra("uuid", uuid).withExtra("major", major).withExtra("minor", minor));
        return null;
    }
}
