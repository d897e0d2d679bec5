/*
 * Describes the sending device as a platform element: a fixed os value, plus the Android release,
 * manufacturer and model.
 */
package za.co.selvevo.connect.ghana.entity;

import android.content.Context;
import android.os.Build;

/**
 * The platform a request comes from.
 */
public class PlatformInfo extends BaseEntity {

    public PlatformInfo(Context context) {
        super("platform");
        fields.put("os", "android");
        // String.valueOf turns a null Build value into the text "null", so each attribute has a
        // value.
        fields.put("version", String.valueOf(Build.VERSION.RELEASE));
        fields.put("manufacturer", String.valueOf(Build.MANUFACTURER));
        fields.put("model", String.valueOf(Build.MODEL));
    }
}
