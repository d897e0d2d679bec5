// Stand-in for the push service (GCM), which is not served here and whose servers can't be reached
// (not the real one): it gives an app that registers an id and delivers a message that a run sends
// to that id to the app's receiver, as the push service would.
package stubs.push;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the apps registered in this process by their registration ids. A message is delivered as
 * the broadcast {@link #RECEIVE} to the registered app's package, its data as string extras.
 */
public final class StandInPushService {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final Map<String, Context> apps = new ConcurrentHashMap<String, Context>();

    private StandInPushService() {
    }

    /**
     * A new registration id for the app of this context.
     */
    public static String register(Context context) {
        String registrationId = UUID.randomUUID().toString();
        apps.put(registrationId, context.getApplicationContext());
        return registrationId;
    }

    /**
     * The id no longer reaches its app.
     */
    public static void deleteToken(String registrationId) {
        apps.remove(registrationId);
    }

    /**
     * Delivers the message to the app registered under the id; false when no app has that id.
     */
    public static boolean send(String registrationId, Map<String, String> data) {
        Context app = apps.get(registrationId);
        if (app == null) {
            return false;
        }
        Intent message = new Intent(RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            message.putExtra(entry.getKey(), entry.getValue());
        }
        app.sendBroadcast(message);
        return true;
    }
}
