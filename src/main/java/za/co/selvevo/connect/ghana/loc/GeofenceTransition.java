package za.co.selvevo.connect.ghana.loc;

/**
 * A fence's change of state. The name is the status a geofence reports to the server; the event
 * name is what a fence's trigger lists to ask for it, and what a beacon reports.
 */
public enum GeofenceTransition {
    ENTER("enter"),
    EXIT("exit"),
    DWELL("dwell");

    private final String eventName;

    GeofenceTransition(String eventName) {
        this.eventName = eventName;
    }

    public String getName() {
        return name();
    }

    public String getEventName() {
        return eventName;
    }
}
