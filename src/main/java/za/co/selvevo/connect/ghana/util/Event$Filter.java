package za.co.selvevo.connect.ghana.util;

import android.content.IntentFilter;

public class Event$Filter extends IntentFilter {
    /**
     * Matches the same action string an Event built from this name carries.
     */
    public Event$Filter(BroadcastActions action) {
        super(action.action);
    }
}
