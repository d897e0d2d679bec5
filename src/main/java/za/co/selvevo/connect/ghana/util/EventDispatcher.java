package za.co.selvevo.connect.ghana.util;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collects the events that handling server data gives, then broadcasts them in order. The records
 * of a response give one DM_UPDATED per type and parent: the screens take each update as one
 * answer.
 */
public final class EventDispatcher {

    private final List<Event> events = new ArrayList<Event>();

    /**
     * A null event (nothing to tell), or a DM_UPDATED like one already collected, is skipped.
     */
    public void add(Event event) {
        if (event != null && !(BroadcastActions.DM_UPDATED.action.equals(event.getAction()) && collected(event))) {
            events.add(event);
        }
    }

    private boolean collected(Event event) {
        for (Event earlier : events) {
            if (earlier.getAction().equals(event.getAction()) && sameExtras(earlier.getExtras(), event.getExtras())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameExtras(Bundle one, Bundle other) {
        if (one == null || other == null) {
            return one == other;
        }
        if (!one.keySet().equals(other.keySet())) {
            return false;
        }
        for (String key : one.keySet()) {
            if (!Objects.equals(one.get(key), other.get(key))) {
                return false;
            }
        }
        return true;
    }

    public void send(Context context) {
        for (Event event : events) {
            context.sendBroadcast(event);
        }
        events.clear();
    }
}
