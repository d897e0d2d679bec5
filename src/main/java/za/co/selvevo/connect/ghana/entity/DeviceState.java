package za.co.selvevo.connect.ghana.entity;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's language and time zone, which the server formats its data for.
 */
public class DeviceState extends BaseEntity {

    public DeviceState(Context context) {
        super("device");
        fields.put("locale", Locale.getDefault().toString());
        fields.put("timezone", TimeZone.getDefault().getID());
    }
}
