/*
 * Handles each queued push intent through GcmMessageHandler, with ZoneWelcomeActivity as the
 * activity to open.
 */
package za.co.selvevo.connect.ghana.push;

import android.app.IntentService;
import android.content.Intent;

import za.co.selvevo.connect.ghana.gui.ZoneWelcomeActivity;

public final class GCMIntentService extends IntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super(GCMIntentService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        GcmMessageHandler.handlePush(this, intent, ZoneWelcomeActivity.class);
        // Runs after handling so the wake lock taken by the wakefulness receiver is held until the
        // push has been processed.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
