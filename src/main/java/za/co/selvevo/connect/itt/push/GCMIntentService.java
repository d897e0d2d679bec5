/*
 * Handles each push intent on the IntentService worker thread by passing it to PushNotifier with
 * ZoneWelcomeActivity as the activity class, then reports the intent as complete to
 * GCMBroadcastReceiver.
 */
package za.co.selvevo.connect.itt.push;

import android.app.IntentService;
import android.content.Intent;

import za.co.selvevo.connect.ghana.gui.ZoneWelcomeActivity;

/**
 * Receives GCM messages and sends them to be processed.
 */
public final class GCMIntentService extends IntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super(GCMIntentService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        PushNotifier.handlePush(this, intent, ZoneWelcomeActivity.class);

        // Runs only after handlePush returns, so completion is reported once processing has
        // finished.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
