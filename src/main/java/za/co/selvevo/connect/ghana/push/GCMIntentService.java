package za.co.selvevo.connect.ghana.push;

import android.app.IntentService;
import android.content.Intent;

public final class GCMIntentService extends IntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super(GCMIntentService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Completes the wakeful intent after handling, so its wakeful state ends only once the
        // message is processed.
        GcmMessageHandler.handleMessage(this, intent);
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
