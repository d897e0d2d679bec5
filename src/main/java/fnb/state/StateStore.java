package fnb.state;

import android.content.Context;

/**
 * The store of device state that requests carry.
 */
public final class StateStore {

    private StateStore() {
    }

    public static StateListener create(Context context) {
        return new StateListener(context.getSharedPreferences("cache", Context.MODE_PRIVATE));
    }
}
