/*
 * Rebuilds Setting objects from a Parcel and makes Setting arrays of the size Android asks for.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class SettingCreator implements Parcelable.Creator<Setting> {

    @Override
    public Setting createFromParcel(Parcel in) {
        return new Setting(in, (byte) 0);
    }

    @Override
    public Setting[] newArray(int size) {
        return new Setting[size];
    }
}
