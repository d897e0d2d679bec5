/*
 * Wraps a single parent id string, which can be written as a parent XML element with one id
 * attribute or passed through an Android Parcel.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class Parent extends BaseEntity implements Parcelable {

    public static final Parcelable.Creator CREATOR = new ParentCreator();

    public final String id;

    /**
     * Reads back the single string that writeToParcel writes and passes it through
     * StringUtils.nullToEmpty, as the public constructor also does.
     */
    private Parent(Parcel parcel) {
        super("parent");
        id = StringUtils.nullToEmpty(parcel.readString());
    }

    // Package-private entry point for the Parcelable creator
    Parent(Parcel parcel, byte unused) {
        this(parcel);
    }

    public Parent(String id) {
        super("parent");
        this.id = StringUtils.nullToEmpty(id);
    }

    @Override
    public final void writeXml(final XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag(null, "parent");
        xmlSerializer.attribute(null, "id", id);
        xmlSerializer.endTag(null, "parent");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Returns the bare id, with no field name or brackets.
        return id;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(id);
    }

}
