/*
 * Intent whose action string comes from an ActionNames value, with chainable string extras. Filter
 * builds an IntentFilter from the same value, so senders and receivers use one action name.
 */
package za.co.selvevo.connect.ghana.util;

import android.content.Intent;
import android.content.IntentFilter;

public class Action extends Intent {

    public Action(ActionNames action) {
        super(action.action);
    }

    public final Action withExtra(String name, String value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public Intent putExtra(String name, String value) {
        // Routed through withExtra, so plain putExtra calls on an Action also return this same
        // instance.
        return withExtra(name, value);
    }

    public static class Filter extends IntentFilter {
        public Filter(ActionNames action) {
            super(action.action);
        }
    }
}
