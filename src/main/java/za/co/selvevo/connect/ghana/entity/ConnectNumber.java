/*
 * Holds a connection entry of number, password, ip and port under the tag connect. Each
 * constructor also copies the four values, as strings, into the inherited fields under the same
 * names. fromAttributes builds an entry from SAX attributes. writeXml and the Parcel methods write
 * the same four values. equals, hashCode and toString use only the number.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class ConnectNumber extends BaseEntity implements Parcelable {
    private static final String TAG = ConnectNumber.class.getSimpleName();

    public final String number;
    public final String password;
    public final String ip;
    /**
     * Kept as an int and turned into decimal text only for fields and XML.
     */
    public final int port;

    public ConnectNumber(String number, String password, String ip, int port) {
        super("connect");
        this.number = StringUtils.nullToEmpty(number);
        this.password = StringUtils.nullToEmpty(password);
        this.ip = StringUtils.nullToEmpty(ip);
        this.port = port;

        // Keeps fields in step with the public values. The port is stored as text, so 4569 becomes
        // "4569".
        this.fields.put("number", this.number);
        this.fields.put("password", this.password);
        this.fields.put("ip", this.ip);
        this.fields.put("port", Integer.toString(port));
    }

    private ConnectNumber(Parcel parcel) {
        super("connect");
        this.number = StringUtils.nullToEmpty(parcel.readString());
        this.password = StringUtils.nullToEmpty(parcel.readString());
        this.ip = StringUtils.nullToEmpty(parcel.readString());
        // Reads three strings and then the int, the order writeToParcel writes them in.
        this.port = parcel.readInt();

        this.fields.put("number", this.number);
        this.fields.put("password", this.password);
        this.fields.put("ip", this.ip);
        this.fields.put("port", Integer.toString(port));
    }

    public static ConnectNumber fromAttributes(Attributes attributes) {
        ConnectNumber connectNumber = null;

        try {
            // Looks up attributes by qualified name; SAX returns null for any that are absent.
            final String number = attributes.getValue("number");
            final String password = attributes.getValue("password");
            final String ip = attributes.getValue("ip");
            // 4569 is the fallback passed to StringUtils.parseIntOrDefault along with the port
            // attribute's text.
            final int port = StringUtils.parseIntOrDefault(attributes.getValue("port"), 4569);

            // Any exception on the way, such as a null attributes argument, leaves the result
            // null.
            connectNumber = new ConnectNumber(number, password, ip, port);
        } catch (Throwable e) {

        }

        return connectNumber;
    }

    @Override
    public final void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "connect");

        serializer.attribute(null, "number", this.number);
        serializer.attribute(null, "password", this.password);
        serializer.attribute(null, "ip", this.ip);
        serializer.attribute(null, "port", Integer.toString(this.port));

        serializer.endTag(null, "connect");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.number);
        parcel.writeString(this.password);
        parcel.writeString(this.ip);
        parcel.writeInt(this.port);
    }

    @Override
    public boolean equals(Object connectNumber) {
        // Only the number counts, so two entries with the same number but a different password, ip
        // or port are equal. This matches hashCode.
        return (connectNumber instanceof ConnectNumber) && this.number.equals(((ConnectNumber) connectNumber).number);
    }

    @Override
    public int hashCode() {
        return this.number.hashCode();
    }

    @Override
    public String toString() {
        // Only the number is returned, so the password is not part of the text.
        return this.number;
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public ConnectNumber createFromParcel(Parcel parcel) {
            return new ConnectNumber(parcel);
        }

        @Override
        public ConnectNumber[] newArray(int length) {
            return new ConnectNumber[length];
        }

    };
}
