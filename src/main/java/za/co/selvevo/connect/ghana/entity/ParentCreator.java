/*
 * Rebuilds Parent objects from a Parcel and makes Parent arrays of the size Android asks for.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class ParentCreator implements Parcelable.Creator<Parent> {

    @Override
    public Parent createFromParcel(Parcel in) {
        return new Parent(in, (byte) 0);
    }

    @Override
    public Parent[] newArray(int size) {
        return new Parent[size];
    }
}
