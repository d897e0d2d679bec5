/*
 * Turns an arbitrary XML element into its tag plus a flat map of attribute names to values. The
 * element can come from an XML string (fromXml) or from SAX attributes (fromAttributes). Both
 * factories gather the attributes into a map and pass it to the private constructor, which copies
 * the map and computes the hash once. writeXml writes the element back out. writeToParcel and the
 * Parcel constructor share one layout: the tag, then one string pair per attribute, then a null
 * array as terminator. Equality compares the tag and the attribute map.
 */
package za.co.selvevo.connect.ghana.cache.elements;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class GenericElement extends BaseEntity implements Parcelable {
    private static final String TAG = GenericElement.class.getSimpleName();

    /**
     * getAttribute, writeXml and writeToParcel all cast keys and values to String, so only String
     * entries fit.
     */
    public final Map attributes;

    /**
     * Set once in each constructor as the tag's hash plus the map's hash. For example, tag "a"
     * (97) with {"k":"v"} gives 97 + (107 XOR 118 = 29) = 126.
     */
    private final int hash;

    private GenericElement(String tag, Map attributes) {
        super(tag);

        // Copies the caller's map, so later changes to that map do not reach this element.
        this.attributes = new HashMap();

        this.attributes.putAll(attributes);

        this.hash = tag.hashCode() + attributes.hashCode();
    }

    private GenericElement(Parcel parcel) {
        super(StringUtils.nullToEmpty(parcel.readString()));

        this.attributes = new HashMap();

        String[] array;
        // Reads one two-element array per attribute. The null array that writeToParcel writes last
        // ends the loop, so both sides must keep this layout.
        while ((array = parcel.createStringArray()) != null) {
            this.attributes.put(array[0], array[1]);
        }

        this.hash = this.tag.hashCode() + this.attributes.hashCode();
    }

    /**
     * Parses the whole string but keeps only the root element's tag and attributes; child elements
     * and text are dropped. Returns null when parsing or anything else throws.
     */
    public static GenericElement fromXml(String xml) {
        GenericElement genericElement = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // refuse doctype declarations so no external entities get resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                // the platform parser does not support this feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(xml)));
            Element root = document.getDocumentElement();
            NamedNodeMap attributes = root.getAttributes();
            Map map = new HashMap();

            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);

                // Keys are full node names, so an attribute with a prefix keeps it, as in "a:b".
                map.put(attribute.getNodeName(), attribute.getNodeValue());
            }

            genericElement = new GenericElement(root.getTagName(), map);
        } catch (Throwable e) {

        }

        return genericElement;
    }

    /**
     * Keys are SAX local names rather than qualified names. Any exception, such as a null
     * attributes argument, gives null instead of an element.
     */
    public static GenericElement fromAttributes(String tag, Attributes attributes) {
        GenericElement genericElement = null;

        try {
            final Map map = new HashMap();

            for (int i = 0; i < attributes.getLength(); i++) {
                String attribute = attributes.getLocalName(i);

                map.put(attribute, attributes.getValue(i));
            }

            genericElement = new GenericElement(tag, map);
        } catch (Throwable e) {

        }

        return genericElement;
    }

    @Override
    public final String getAttribute(String key, String defaultValue) {
        // Uses containsKey rather than a null check, so a key that is present with a null value
        // returns null, not the default.
        if (this.attributes.containsKey(key)) {
            defaultValue = (String) this.attributes.get(key);
        }

        return defaultValue;
    }

    @Override
    public final void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, tag);

        // Attributes come out in HashMap iteration order, and the element has no content between
        // its start and end tags.
        for (Object entry : this.attributes.entrySet()) {

            Map.Entry pair = (Map.Entry) entry;

            String key = (String) pair.getKey();
            String value = (String) pair.getValue();

            serializer.attribute(null, key, value);
        }

        serializer.endTag(null, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.tag);

        for (Object entry : this.attributes.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;

            String key = (String) pair.getKey();
            String value = (String) pair.getValue();

            // One array per entry lets the reader rebuild each pair, with array[0] as the key and
            // array[1] as the value.
            parcel.writeStringArray(new String[]{key, value});
        }

        // marks the end of the attributes for the reading constructor
        parcel.writeStringArray(null);
    }

    @Override
    public boolean equals(Object genericElement) {
        if (genericElement instanceof GenericElement) {
            GenericElement element = (GenericElement) genericElement;
            // Compares the same two inputs that the stored hash is built from, tag and attributes.
            return this.tag.equals(element.tag) && this.attributes.equals(element.attributes);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        // The tag is not included; the text shows only the map and the stored hash.
        return "GenericElement [attributes=" + this.attributes + ", hashcode=" + this.hash + "]";
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public GenericElement createFromParcel(Parcel parcel) {
            return new GenericElement(parcel);
        }

        @Override
        public GenericElement[] newArray(int length) {
            return new GenericElement[length];
        }

    };

}
