/*
 * Rebuilds Template objects from a Parcel and makes Template arrays of the size Android asks for.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TemplateCreator implements Parcelable.Creator<Template> {

    @Override
    public Template createFromParcel(Parcel in) {
        return new Template(in, (byte) 0);
    }

    @Override
    public Template[] newArray(int size) {
        return new Template[size];
    }
}
