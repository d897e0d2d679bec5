/*
 * Rebuilds Geofence objects from a Parcel and makes Geofence arrays of the size Android asks for.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class GeofenceCreator implements Parcelable.Creator<Geofence> {

    @Override
    public Geofence createFromParcel(Parcel in) {
        return new Geofence(in, (byte) 0);
    }

    @Override
    public Geofence[] newArray(int size) {
        return new Geofence[size];
    }
}
