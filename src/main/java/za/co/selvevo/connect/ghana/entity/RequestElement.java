/*
 * Represents a generic XML element whose tag name and string attributes are supplied at runtime.
 * The attributes are held in a Bundle so the element can cross a Parcel and later be written out
 * with whatever attribute set it carries.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class RequestElement extends BaseEntity implements Parcelable {

    private static final String TAG = RequestElement.class.getSimpleName();

    public static final Parcelable.Creator CREATOR = new RequestElementCreator();

    public final Bundle attributes;

    private RequestElement(Parcel parcel) {
        // The tag is read inside the super call because that call must be the first statement,
        // which is why writeToParcel writes the tag before the bundle.
        super(StringUtils.nullToEmpty(parcel.readString()));
        this.attributes = new Bundle();
        this.attributes.putAll(parcel.readBundle());
    }

    // Package-private entry point for the Parcelable creator
    RequestElement(Parcel parcel, byte unused) {
        this(parcel);
    }

    public RequestElement(String element, Map<String, String> attributes) {
        super(element);
        this.attributes = new Bundle();
        // Copies every entry as a string; a null map throws NullPointerException here.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            this.attributes.putString(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final void writeXml(final XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag(null, tag);
        // Attribute order follows the Bundle's key iteration, which need not match the order of
        // the source map.
        for (String key : attributes.keySet()) {
            xmlSerializer.attribute(null, key, attributes.getString(key));
        }
        xmlSerializer.endTag(null, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(tag);
        out.writeBundle(attributes);
    }

}
