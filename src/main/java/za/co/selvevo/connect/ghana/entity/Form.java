/*
 * Holds one key/value pair of strings. The two-argument constructor uses the tag form, and the
 * three-argument one takes the tag from the caller. writeXml emits a form element with key and
 * value attributes. writeToParcel and the Parcel constructor carry the key, then the value.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class Form extends BaseEntity implements Parcelable {
    private static final String TAG = Form.class.getSimpleName();

    /**
     * Protected so that subclasses such as ContactNumber can assign them directly.
     */
    protected String key;
    protected String value;

    public Form(String key, String value) {
        super("form");
        this.key = StringUtils.nullToEmpty(key);
        this.value = StringUtils.nullToEmpty(value);
    }

    public Form(String tag, String key, String value) {
        super(tag);
        this.key = StringUtils.nullToEmpty(key);
        this.value = StringUtils.nullToEmpty(value);
    }

    private Form(Parcel parcel) {
        // The tag is always form here, because the parcel holds only the key and value.
        super("form");
        this.key = StringUtils.nullToEmpty(parcel.readString());
        this.value = StringUtils.nullToEmpty(parcel.readString());
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        // The element name is written as form in all cases, with the key and value as its two
        // attributes.
        serializer.startTag(null, "form");
        serializer.attribute(null, "key", this.key);
        serializer.attribute(null, "value", this.value);
        serializer.endTag(null, "form");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "key:" + this.key + " value:" + this.value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Key first, then value, matching the reads in the Parcel constructor.
        parcel.writeString(this.key);
        parcel.writeString(this.value);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public Form createFromParcel(Parcel parcel) {
            return new Form(parcel);
        }

        @Override
        public Form[] newArray(int length) {
            return new Form[length];
        }

    };
}
