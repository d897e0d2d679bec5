/*
 * Holds a moredata element's type, parent and key, with hasKey telling whether the key is
 * non-empty. fromAttributes takes only the key from the SAX attributes; type and parent come from
 * the caller. writeXml and the Parcel methods carry all three strings.
 */
package za.co.selvevo.connect.ghana.cache.elements;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class MoreData extends BaseEntity implements Parcelable {
    private static final String TAG = MoreData.class.getSimpleName();

    public final String type;
    public final String parent;
    public final String key;
    /**
     * Neither constructor stores this value directly; both derive it from the key through
     * StringUtils.isEmpty.
     */
    public final boolean hasKey;

    private MoreData(String type, String parent, String key) {
        super("moredata");

        this.type = StringUtils.nullToEmpty(type);
        this.parent = StringUtils.nullToEmpty(parent);
        this.key = StringUtils.nullToEmpty(key);
        this.hasKey = !StringUtils.isEmpty(key);
    }

    private MoreData(Parcel parcel) {
        super("moredata");

        this.type = StringUtils.nullToEmpty(parcel.readString());
        this.parent = StringUtils.nullToEmpty(parcel.readString());
        this.key = StringUtils.nullToEmpty(parcel.readString());
        this.hasKey = !StringUtils.isEmpty(this.key);
    }

    public static MoreData fromAttributes(Attributes attributes, String type, String parent) {
        MoreData moreData = null;

        try {
            // Looks up "key" with an empty namespace URI. A missing attribute gives null from SAX,
            // and the constructor then handles that null.
            final String key = attributes.getValue("", "key");

            moreData = new MoreData(type, parent, key);
        } catch (Throwable e) {

        }

        return moreData;
    }

    @Override
    public final void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "moredata");

        // All three attributes are always written, including empty ones.
        serializer.attribute(null, "type", this.type);
        serializer.attribute(null, "parent", this.parent);
        serializer.attribute(null, "key", this.key);

        serializer.endTag(null, "moredata");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order type, parent, key, which the Parcel constructor reads back in the
        // same order.
        out.writeString(this.type);
        out.writeString(this.parent);
        out.writeString(this.key);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public MoreData createFromParcel(Parcel parcel) {
            return new MoreData(parcel);
        }

        @Override
        public MoreData[] newArray(int length) {
            return new MoreData[length];
        }

    };
}
