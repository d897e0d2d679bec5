package za.co.selvevo.connect.ghana.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the events that handling server data gives, then broadcasts them in order.
 */
public final class EventDispatcher {

    private final List<Event> events = new ArrayList<Event>();

    /**
     * A null event (nothing to tell) is skipped.
     */
    public void add(Event event) {
        if (event != null) {
            events.add(event);
        }
    }

    public void send(Context context) {
        for (Event event : events) {
            context.sendBroadcast(event);
        }
        events.clear();
    }
}
