package za.co.selvevo.connect.ghana.push;

import android.content.Context;

import stubs.push.StandInPushService;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.ThreadPools;

/**
 * The device's push registration id, kept in the "push" preferences. register asks the push
 * service for one off the caller's thread, keeps it and hands it to CM (CM_GCM_REGISTERED), which
 * sends it to the server; deleteToken gives it up.
 */
public final class PushRegistration {

    private PushRegistration() {
    }

    /**
     * The push service needs nothing prepared before an id is read or asked for.
     */
    public static void init() {
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("registrationId", "");
    }

    public static void register(Context context) {
        final Context app = context.getApplicationContext();
        ThreadPools.factory().newThread(new Runnable() {
            @Override
            public void run() {
                String registrationId = StandInPushService.register(app);
                if (!StringUtils.isEmpty(registrationId)) {
                    app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("registrationId", registrationId).commit();
                    app.sendBroadcast(new Action(ActionNames.CM_GCM_REGISTERED).withExtra("registrationId", registrationId));
                }
            }
        }).start();
    }

    public static void deleteToken(Context context) {
        StandInPushService.deleteToken(getRegistrationId(context));
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().remove("registrationId").apply();
    }
}
