/*
 * Stores a phone number and its label as a Form, with the label as key and the number as value,
 * under the tag number. writeXml writes them as label and number attributes. The Parcel methods
 * write and read the label, then the number.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class ContactNumber extends Form {

    private static final String TAG = ContactNumber.class.getSimpleName();

    public ContactNumber(String label, String number) {
        super("number", label, number);
        // The fields are set again from the arguments; a null label or number becomes "".
        this.value = StringUtils.nullToEmpty(number);
        this.key = StringUtils.nullToEmpty(label);
    }

    private ContactNumber(Parcel parcel) {
        // Starts with empty values and then fills key and value from the parcel, in the order
        // writeToParcel used.
        super("number", "", "");
        this.key = StringUtils.nullToEmpty(parcel.readString());
        this.value = StringUtils.nullToEmpty(parcel.readString());
    }

    @Override
    public final void writeXml(XmlSerializer serializer) throws IOException {
        // Unlike Form, the attributes here are named label and number, not key and value.
        serializer.startTag(null, "number");
        serializer.attribute(null, "label", this.key);
        serializer.attribute(null, "number", this.value);
        serializer.endTag(null, "number");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Label first, then number, which the Parcel constructor relies on.
        parcel.writeString(this.key);
        parcel.writeString(this.value);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public ContactNumber createFromParcel(Parcel parcel) {
            return new ContactNumber(parcel);
        }

        @Override
        public ContactNumber[] newArray(int length) {
            return new ContactNumber[length];
        }

    };
}
