package za.co.selvevo.connect.ghana.entity;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The app that sends a request: its package and version.
 */
public class AppInfo extends BaseEntity {

    public AppInfo(Context context) {
        super("app");
        fields.put("package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            fields.put("version", String.valueOf(info.versionName));
        } catch (Throwable e) {
            // an app that cannot read its own package info sends no version
        }
    }
}
