package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entity handed between components in an Intent: its tag and its attribute values.
 */
public abstract class ParcelableEntity extends BaseEntity implements Parcelable {

    public ParcelableEntity(String tag) {
        super(tag);
    }

    ParcelableEntity(String tag, Parcel parcel) {
        super(tag);
        parcel.readMap(fields, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(fields);
    }
}
