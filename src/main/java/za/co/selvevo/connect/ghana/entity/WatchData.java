/*
 * Carries a watch's data as a watchdata element that is built only from a Parcel.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;

/**
 * What a watch sends with its ui request, as attribute values.
 */
public class WatchData extends ParcelableEntity {

    private WatchData(Parcel parcel) {
        // The attribute map is read back in the form ParcelableEntity wrote it.
        super("watchdata", parcel);
    }

    public static final Creator<WatchData> CREATOR = new Creator<WatchData>() {

        @Override
        public WatchData createFromParcel(Parcel parcel) {
            return new WatchData(parcel);
        }

        @Override
        public WatchData[] newArray(int length) {
            return new WatchData[length];
        }
    };
}
