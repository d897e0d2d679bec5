/*
 * Rebuilds RequestElement objects from a Parcel and makes RequestElement arrays of the size
 * Android asks for.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class RequestElementCreator implements Parcelable.Creator<RequestElement> {

    @Override
    public RequestElement createFromParcel(Parcel in) {
        return new RequestElement(in, (byte) 0);
    }

    @Override
    public RequestElement[] newArray(int size) {
        return new RequestElement[size];
    }
}
