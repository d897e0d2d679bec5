/*
 * Parcelable creator that rebuilds a ParentData from a parcel and makes ParentData arrays of the
 * size asked, each slot null.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class ParentDataCreator implements Parcelable.Creator<ParentData> {

    @Override
    public ParentData createFromParcel(Parcel in) {
        return new ParentData(in, (byte) 0);
    }

    @Override
    public ParentData[] newArray(int size) {
        return new ParentData[size];
    }
}
