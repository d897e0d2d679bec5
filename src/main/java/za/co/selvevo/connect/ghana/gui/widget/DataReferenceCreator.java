/*
 * Parcelable creator that rebuilds a DataReference from a parcel through its parcel constructor
 * and makes DataReference arrays of the size asked, each slot null.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class DataReferenceCreator implements Parcelable.Creator<DataReference> {

    @Override
    public DataReference createFromParcel(Parcel in) {
        return new DataReference(in, (byte) 0);
    }

    @Override
    public DataReference[] newArray(int size) {
        return new DataReference[size];
    }
}
