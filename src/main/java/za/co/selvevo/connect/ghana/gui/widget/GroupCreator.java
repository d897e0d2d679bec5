/*
 * Parcelable creator that rebuilds a Group from a parcel and makes Group arrays of the size asked,
 * each slot null.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class GroupCreator implements Parcelable.Creator<Group> {

    @Override
    public Group createFromParcel(Parcel in) {
        return new Group(in, (byte) 0);
    }

    @Override
    public Group[] newArray(int size) {
        return new Group[size];
    }
}
