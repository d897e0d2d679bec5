/*
 * Keeps an arbitrary tag with a copied map of attributes and writes them back as one XML element.
 * For Parcel transfer, the tag is written first and then the map via the platform's writeMap and
 * readMap.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class GenericEntity extends BaseEntity implements Parcelable {

    private static final String TAG = GenericEntity.class.getSimpleName();

    /**
     * writeXml casts every key and value to String, so only String entries can be written.
     */
    private final Map attributes;

    public GenericEntity(String tag, Map attributes) {
        super(tag);
        this.attributes = new HashMap();

        // A null map gives an element with no attributes instead of failing.
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    private GenericEntity(Parcel parcel) {
        super(StringUtils.nullToEmpty(parcel.readString()));
        this.attributes = new HashMap();

        // The tag is read before the map, because writeToParcel writes it first. readMap fills
        // this freshly created map.
        parcel.readMap(this.attributes, this.getClass().getClassLoader());
    }

    @Override
    public final void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, this.tag);

        // Attributes are written in HashMap iteration order, and the element has no content
        // between its tags.
        for (Object entry : this.attributes.entrySet()) {

            final Map.Entry pair = (Map.Entry) entry;

            final String key = (String) pair.getKey();
            final String value = (String) pair.getValue();

            serializer.attribute(null, key, value);
        }

        serializer.endTag(null, this.tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.tag);
        parcel.writeMap(this.attributes);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public GenericEntity createFromParcel(Parcel parcel) {
            return new GenericEntity(parcel);
        }

        @Override
        public GenericEntity[] newArray(int length) {
            return new GenericEntity[length];
        }

    };

}
