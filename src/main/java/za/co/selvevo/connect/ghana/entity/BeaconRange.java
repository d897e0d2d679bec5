/*
 * Describes a beacon range as eleven string attributes under the tag beaconrange: id, uuid, major,
 * minor, radius, trigger, type, parent, expiry date-time, and the notification title and text.
 * fromXml reads them from the root element of an XML string, and fromEntity copies them from any
 * BaseEntity through getAttribute. writeXml writes them out again under the same names. Values are
 * never parsed or validated; radius, major and minor stay strings. Getters, including getRadius,
 * expose each field.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public final class BeaconRange extends BaseEntity implements Parcelable {
    private static final String TAG = BeaconRange.class.getSimpleName();

    /**
     * Every field holds the raw source string. After fromEntity, a missing attribute shows up as
     * "" rather than null.
     */
    private String id;
    private String uuid;
    private String major;
    private String minor;
    private String radius;
    private String trigger;
    private String type;
    private String parent;
    private String expiryDateTime;
    private String androidNotificationTitle;
    private String androidNotificationText;

    private BeaconRange(String id, String uuid, String major, String minor, String radius, String trigger, String type,
                        String parent, String expiryDateTime, String androidNotificationTitle, String androidNotificationText) {
        super("beaconrange");

        this.id = id;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.radius = radius;
        this.trigger = trigger;
        this.type = type;
        this.parent = parent;
        this.expiryDateTime = expiryDateTime;
        this.androidNotificationTitle = androidNotificationTitle;
        this.androidNotificationText = androidNotificationText;
    }

    /**
     * All eleven attributes are required on the root element. getNamedItem gives null for one that
     * is absent, getNodeValue on that null throws, and the catch returns null, as it does for
     * malformed XML. The root's tag name is not checked.
     */
    public static BeaconRange fromXml(String xml) {
        BeaconRange beaconRange = null;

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

            // The attribute names match those written by writeXml and read by fromEntity, so the
            // three stay aligned.
            final String id = attributes.getNamedItem("id").getNodeValue();
            final String uuid = attributes.getNamedItem("uuid").getNodeValue();
            final String major = attributes.getNamedItem("major").getNodeValue();
            final String minor = attributes.getNamedItem("minor").getNodeValue();
            final String radius = attributes.getNamedItem("radius").getNodeValue();
            final String trigger = attributes.getNamedItem("trigger").getNodeValue();
            final String type = attributes.getNamedItem("type").getNodeValue();
            final String parent = attributes.getNamedItem("parent").getNodeValue();
            final String expiryDateTime = attributes.getNamedItem("expiry_date_time").getNodeValue();
            final String androidNotificationTitle = attributes.getNamedItem("android_notification_title").getNodeValue();
            final String androidNotificationText = attributes.getNamedItem("android_notification_text").getNodeValue();

            beaconRange = new BeaconRange(id, uuid, major, minor, radius, trigger, type, parent, expiryDateTime, androidNotificationTitle, androidNotificationText);
        } catch (Throwable e) {

        }

        return beaconRange;
    }

    /**
     * Unlike fromXml, this never fails on a missing attribute; each one defaults to "". The source
     * entity's tag is ignored. A null entity throws, because getAttribute is called on it
     * directly.
     */
    public static BeaconRange fromEntity(BaseEntity entity) {
        final String id = entity.getAttribute("id", "");
        final String uuid = entity.getAttribute("uuid", "");
        final String major = entity.getAttribute("major", "");
        final String minor = entity.getAttribute("minor", "");
        final String radius = entity.getAttribute("radius", "");
        final String trigger = entity.getAttribute("trigger", "");
        final String type = entity.getAttribute("type", "");
        final String parent = entity.getAttribute("parent", "");
        final String expiryDateTime = entity.getAttribute("expiry_date_time", "");
        final String androidNotificationTitle = entity.getAttribute("android_notification_title", "");
        final String androidNotificationText = entity.getAttribute("android_notification_text", "");

        return new BeaconRange(id, uuid, major, minor, radius, trigger, type, parent, expiryDateTime, androidNotificationTitle, androidNotificationText);
    }

    /**
     * Emits a single empty beaconrange element with the eleven attributes in a fixed order.
     */
    @Override
    public final void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "beaconrange");

        serializer.attribute(null, "id", this.id);
        serializer.attribute(null, "uuid", this.uuid);
        serializer.attribute(null, "major", this.major);
        serializer.attribute(null, "minor", this.minor);
        serializer.attribute(null, "radius", this.radius);
        serializer.attribute(null, "trigger", this.trigger);
        serializer.attribute(null, "type", this.type);
        serializer.attribute(null, "parent", this.parent);
        serializer.attribute(null, "expiry_date_time", this.expiryDateTime);
        serializer.attribute(null, "android_notification_title", this.androidNotificationTitle);
        serializer.attribute(null, "android_notification_text", this.androidNotificationText);

        serializer.endTag(null, "beaconrange");
    }

    public final String getId() {
        return this.id;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final String getMajor() {
        return this.major;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String getMinor() {
        return this.minor;
    }

    /**
     * Returns the radius as the stored string; callers needing a number must parse it themselves.
     */
    public final String getRadius() {
        return this.radius;
    }

    public final String getTrigger() {
        return this.trigger;
    }

    public final String getType() {
        return this.type;
    }

    public final String getParent() {
        return this.parent;
    }

    public final String getExpiryDateTime() {
        return this.expiryDateTime;
    }

    public final String getAndroidNotificationTitle() {
        return this.androidNotificationTitle;
    }

    public final String getAndroidNotificationText() {
        return this.androidNotificationText;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

    }
}
