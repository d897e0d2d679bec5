/*
 * Builds the request's key element from one id and carries that id across Parcels as a single
 * string.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The key element of a request: which item the request is about.
 */
public class Key extends BaseEntity implements Parcelable {

    public final String id;

    public Key(String id) {
        super("key");
        // A null id becomes empty before it goes into fields, so the XML attribute and the parcel
        // hold the same value.
        this.id = StringUtils.nullToEmpty(id);
        fields.put("id", this.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
    }

    public static final Creator<Key> CREATOR = new Creator<Key>() {

        @Override
        public Key createFromParcel(Parcel parcel) {
            // The id read back goes through the constructor again, which restores both the id
            // field and its attribute.
            return new Key(parcel.readString());
        }

        @Override
        public Key[] newArray(int length) {
            return new Key[length];
        }
    };
}
