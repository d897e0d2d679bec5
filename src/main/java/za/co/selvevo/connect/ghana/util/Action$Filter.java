package za.co.selvevo.connect.ghana.util;

import android.content.IntentFilter;

public class Action$Filter extends IntentFilter {
    /**
     * Matches the same action string an Action built from this name carries.
     */
    public Action$Filter(ActionNames action) {
        super(action.action);
    }
}
