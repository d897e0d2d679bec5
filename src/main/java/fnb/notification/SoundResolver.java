package fnb.notification;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The sound a pushed message names: none for no name, the app's raw sound of that name when it
 * has one, else the phone's notification sound.
 */
public final class SoundResolver {

    private SoundResolver() {
    }

    public static Uri resolve(Context context, String sound) {
        if (StringUtils.isEmpty(sound)) {
            return null;
        }
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        return id == 0 ? Settings.System.DEFAULT_NOTIFICATION_URI
                : Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }
}
