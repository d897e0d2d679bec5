/*
 * Holds a name, value and persistance string for one setting, which can be read from XML text or
 * SAX attributes and written as a setting XML element or to a Parcel. fromXmlString copies every
 * root attribute into an AttributesImpl and hands it to fromAttributes, so both input paths share
 * one extraction step. Equality and hashing use only the name, so collections treat settings with
 * the same name as one entry whatever their values.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.AttributeUtil;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class Setting extends BaseEntity implements Parcelable {

    private static final String TAG = Setting.class.getSimpleName();

    public static final Parcelable.Creator CREATOR = new SettingCreator();

    public final String name;

    public final String value;

    public final String persistance;

    /**
     * Reads name, value and persistance in the same order that writeToParcel writes them.
     */
    private Setting(Parcel parcel) {
        super("setting");
        name = StringUtils.nullToEmpty(parcel.readString());
        value = StringUtils.nullToEmpty(parcel.readString());
        persistance = StringUtils.nullToEmpty(parcel.readString());
    }

    // Package-private entry point for the Parcelable creator
    Setting(Parcel parcel, byte unused) {
        this(parcel);
    }

    private Setting(String name, String value, String persistance) {
        super("setting");
        // Absent attributes from fromAttributes arrive here as null and go through nullToEmpty,
        // the same as on the Parcel path.
        this.name = StringUtils.nullToEmpty(name);
        this.value = StringUtils.nullToEmpty(value);
        this.persistance = StringUtils.nullToEmpty(persistance);
    }

    public static Setting fromXmlString(String xml) {
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            final NamedNodeMap namedNodeMap = document.getDocumentElement().getAttributes();
            final AttributesImpl attributes = new AttributesImpl();
            Node node;
            // Each root attribute is copied with its value passed through
            // AttributeUtil.normalizeValue, an empty namespace URI and the fixed type string, so
            // fromAttributes can look values up by bare name.
            for (int i = 0; i < namedNodeMap.getLength(); i++) {
                node = namedNodeMap.item(i);
                final String nodeName = node.getNodeName();
                attributes.addAttribute("", nodeName, nodeName, "string", AttributeUtil.normalizeValue(node.getNodeValue()));
            }
            final Setting instance = fromAttributes(attributes);
            // fromAttributes returns null only when it throws; missing attributes do not fail at
            // this point, since getValue just returns null for them.
            if (instance != null) {
                return instance;
            }
        } catch (Throwable tr) {
        }
        return null;
    }

    public static Setting fromAttributes(final Attributes attributes) {
        try {
            final String name = attributes.getValue("name");
            final String value = attributes.getValue("value");
            final String persistance = attributes.getValue("persistance");
            return new Setting(name, value, persistance);
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public final void writeXml(final XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag(null, "setting");
        xmlSerializer.attribute(null, "name", name);
        xmlSerializer.attribute(null, "value", value);
        xmlSerializer.attribute(null, "persistance", persistance);
        xmlSerializer.endTag(null, "setting");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares names only, so settings shown as volume:5 and volume:7 are equal.
        return obj instanceof Setting && name.equals(((Setting) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // For example, name volume and value 5 give volume:5; persistance is left out.
        return name + ":" + value;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(name);
        out.writeString(value);
        out.writeString(persistance);
    }

}
