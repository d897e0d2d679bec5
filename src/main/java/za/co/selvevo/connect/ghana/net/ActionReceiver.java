/*
 * Passes each broadcast it receives straight to the CM given at construction, through handleAction
 * with the intent unchanged; the context argument is not used.
 */
package za.co.selvevo.connect.ghana.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each action CM registered for to CM.
 */
final class ActionReceiver extends BroadcastReceiver {

    private final CM cm;

    ActionReceiver(CM cm) {
        this.cm = cm;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        cm.handleAction(intent);
    }
}
