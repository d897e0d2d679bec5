/*
 * Parcelable creator that rebuilds a NoData from a parcel and makes NoData arrays of the size
 * asked, each slot null.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class NoDataCreator implements Parcelable.Creator<NoData> {

    @Override
    public NoData createFromParcel(Parcel in) {
        return new NoData(in, (byte) 0);
    }

    @Override
    public NoData[] newArray(int size) {
        return new NoData[size];
    }
}
