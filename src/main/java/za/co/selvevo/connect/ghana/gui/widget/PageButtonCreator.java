/*
 * Parcelable creator that rebuilds a PageButton from a parcel and makes PageButton arrays of the
 * size asked, each slot null.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class PageButtonCreator implements Parcelable.Creator<PageButton> {

    @Override
    public PageButton createFromParcel(Parcel in) {
        return new PageButton(in, (byte) 0);
    }

    @Override
    public PageButton[] newArray(int size) {
        return new PageButton[size];
    }
}
