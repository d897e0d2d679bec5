/*
 * Intent whose action comes from a BroadcastActions value, with chainable extras for single
 * strings and string arrays. Filter builds the matching IntentFilter from the same value.
 */
package za.co.selvevo.connect.ghana.util;

import android.content.Intent;
import android.content.IntentFilter;

public class Event extends Intent {

    public Event(BroadcastActions action) {
        super(action.action);
    }

    public final Event withExtra(String name, String value) {
        // Calls the superclass putExtra, not the override, because the override forwards here and
        // would otherwise recurse without end.
        super.putExtra(name, value);
        return this;
    }

    public final Event withExtras(String name, String[] value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public Intent putExtra(String name, String value) {
        return withExtra(name, value);
    }

    @Override
    public Intent putExtra(String name, String[] value) {
        // Array extras get the same chaining as single strings, so either overload returns this
        // Event.
        return withExtras(name, value);
    }

    public static class Filter extends IntentFilter {
        public Filter(BroadcastActions action) {
            super(action.action);
        }
    }
}
