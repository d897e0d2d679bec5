package za.co.selvevo.connect.ghana.push;

import android.content.Context;

/**
 * The device's push registration id, kept in the "push" preferences. This first version has no
 * push service to register with, so register gets no id.
 */
public final class PushRegistration {

    private PushRegistration() {
    }

    public static void init() {
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("registrationId", "");
    }

    public static void register(Context context) {
    }

    public static void deleteToken(Context context) {
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().remove("registrationId").apply();
    }
}
