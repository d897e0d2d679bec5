package za.co.selvevo.connect.ghana.entity;

import android.content.Context;
import android.os.Parcel;

/**
 * The watch a ui request is made for. This version pairs with no watch, so it carries no
 * attributes.
 */
public class WatchDevice extends ParcelableEntity {

    public WatchDevice(Context context) {
        super("watch");
    }

    private WatchDevice(Parcel parcel) {
        super("watch", parcel);
    }

    public static final Creator<WatchDevice> CREATOR = new Creator<WatchDevice>() {

        @Override
        public WatchDevice createFromParcel(Parcel parcel) {
            return new WatchDevice(parcel);
        }

        @Override
        public WatchDevice[] newArray(int length) {
            return new WatchDevice[length];
        }
    };
}
