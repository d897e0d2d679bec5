/*
 * Holds one geofence record as ten raw string attributes and moves it between three forms: XML
 * text or SAX attributes in, an XmlSerializer element out, and an Android Parcel in both
 * directions. fromXmlString parses a whole document with DOM and reads the root element's
 * attributes, while fromAttributes reads the same attribute names from a SAX callback. Both build
 * through the private all-fields constructor and return null instead of throwing. writeXml emits
 * those same attribute names under a geofence tag, so its output can be read back by either
 * factory. The Parcel constructor and writeToParcel must keep the same field order.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.util.StringUtils;

public final class Geofence extends BaseEntity implements Parcelable {

    private static final String TAG = Geofence.class.getSimpleName();

    /**
     * Creator instance that the Android Parcel machinery finds by the CREATOR name when it
     * rebuilds a Geofence.
     */
    public static final Parcelable.Creator CREATOR = new GeofenceCreator();

    /**
     * All ten values stay as unparsed strings; nothing here checks that latitude, longitude,
     * radius or the others are numeric.
     */
    private String id;
    private String parent;
    private String type;
    private String latitude;
    private String longitude;
    private String radius;
    private String trigger;
    private String notificationResponsiveness;
    private String expiryDateTime;
    private String dwellTime;

    /**
     * Reads the ten strings in exactly the order writeToParcel writes them, id through dwellTime;
     * reordering either side shifts every later field into the wrong slot. Each read goes through
     * StringUtils.nullToEmpty.
     */
    private Geofence(Parcel parcel) {
        super("geofence");
        id = StringUtils.nullToEmpty(parcel.readString());
        parent = StringUtils.nullToEmpty(parcel.readString());
        type = StringUtils.nullToEmpty(parcel.readString());
        latitude = StringUtils.nullToEmpty(parcel.readString());
        longitude = StringUtils.nullToEmpty(parcel.readString());
        radius = StringUtils.nullToEmpty(parcel.readString());
        trigger = StringUtils.nullToEmpty(parcel.readString());
        notificationResponsiveness = StringUtils.nullToEmpty(parcel.readString());
        expiryDateTime = StringUtils.nullToEmpty(parcel.readString());
        dwellTime = StringUtils.nullToEmpty(parcel.readString());
    }

    // Package-private entry point for the Parcelable creator
    Geofence(Parcel parcel, byte unused) {
        this(parcel);
    }

    /**
     * Stores the arguments as given, without nullToEmpty, so values coming from fromAttributes can
     * be null here, unlike instances rebuilt from a Parcel.
     */
    private Geofence(String id, String parent, String type, String latitude, String longitude, String radius, String trigger, String notificationResponsiveness, String expiryDateTime, String dwellTime) {
        super("geofence");
        this.id = id;
        this.parent = parent;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.trigger = trigger;
        this.notificationResponsiveness = notificationResponsiveness;
        this.expiryDateTime = expiryDateTime;
        this.dwellTime = dwellTime;
    }

    public static Geofence fromXmlString(String xml) {
        try {
            // Parses the whole string as a DOM document; only attributes of the root element are
            // read, and any child elements are ignored.
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            final NamedNodeMap namedNodeMap = document.getDocumentElement().getAttributes();
            // getNamedItem returns null for an absent attribute, so a missing one throws
            // NullPointerException on getNodeValue, and the catch below turns that into a null
            // result; for example, XML lacking dwell_time yields null rather than a partial
            // Geofence.
            final String id = namedNodeMap.getNamedItem("id").getNodeValue();
            final String parent = namedNodeMap.getNamedItem("parent").getNodeValue();
            final String type = namedNodeMap.getNamedItem("type").getNodeValue();
            final String latitude = namedNodeMap.getNamedItem("latitude").getNodeValue();
            final String longitude = namedNodeMap.getNamedItem("longitude").getNodeValue();
            final String radius = namedNodeMap.getNamedItem("radius").getNodeValue();
            final String trigger = namedNodeMap.getNamedItem("trigger").getNodeValue();
            // Three XML attribute names differ from their field names:
            // android_notification_responsiveness, expiry_date_time and dwell_time.
            final String notificationResponsiveness = namedNodeMap.getNamedItem("android_notification_responsiveness").getNodeValue();
            final String expiryDateTime = namedNodeMap.getNamedItem("expiry_date_time").getNodeValue();
            final String dwellTime = namedNodeMap.getNamedItem("dwell_time").getNodeValue();
            return new Geofence(id, parent, type, latitude, longitude, radius, trigger, notificationResponsiveness, expiryDateTime, dwellTime);
        } catch (Throwable tr) {
        }
        // Reached on any parse error or missing attribute, so callers must check for null.
        return null;
    }

    public static Geofence fromAttributes(final Attributes attributes) {
        try {
            // SAX getValue returns null for an absent attribute instead of throwing, so unlike
            // fromXmlString a missing attribute gives a Geofence with that field set to null.
            final String id = attributes.getValue("id");
            final String parent = attributes.getValue("parent");
            final String type = attributes.getValue("type");
            final String latitude = attributes.getValue("latitude");
            final String longitude = attributes.getValue("longitude");
            final String radius = attributes.getValue("radius");
            final String trigger = attributes.getValue("trigger");
            final String notificationResponsiveness = attributes.getValue("android_notification_responsiveness");
            final String expiryDateTime = attributes.getValue("expiry_date_time");
            final String dwellTime = attributes.getValue("dwell_time");
            return new Geofence(id, parent, type, latitude, longitude, radius, trigger, notificationResponsiveness, expiryDateTime, dwellTime);
        } catch (Throwable e) {
        }
        // Only reached if reading the attributes throws, for example when the attributes argument
        // itself is null.
        return null;
    }

    @Override
    public final void writeXml(final XmlSerializer xmlSerializer) throws IOException {
        // Uses the same attribute names that fromXmlString and fromAttributes read, so written
        // output can be parsed back by either.
        xmlSerializer.startTag(null, "geofence");
        xmlSerializer.attribute(null, "id", id);
        xmlSerializer.attribute(null, "parent", parent);
        xmlSerializer.attribute(null, "type", type);
        xmlSerializer.attribute(null, "latitude", latitude);
        xmlSerializer.attribute(null, "longitude", longitude);
        xmlSerializer.attribute(null, "radius", radius);
        xmlSerializer.attribute(null, "trigger", trigger);
        xmlSerializer.attribute(null, "android_notification_responsiveness", notificationResponsiveness);
        xmlSerializer.attribute(null, "expiry_date_time", expiryDateTime);
        xmlSerializer.attribute(null, "dwell_time", dwellTime);
        xmlSerializer.endTag(null, "geofence");
    }

    public final String getId() {
        return id;
    }

    public final String getParent() {
        return parent;
    }

    public final String getType() {
        return type;
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are reported.
        return 0;
    }

    public final String getLatitude() {
        return latitude;
    }

    public final String getLongitude() {
        return longitude;
    }

    public final String getRadius() {
        return radius;
    }

    public final String getTrigger() {
        return trigger;
    }

    public final String getNotificationResponsiveness() {
        return notificationResponsiveness;
    }

    public final String getExpiryDateTime() {
        return expiryDateTime;
    }

    public final String getDwellTime() {
        return dwellTime;
    }

    @Override
    public final String toString() {
        return "Geofence [id=" + id + ", parent=" + parent + ", type=" + type + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius + ", trigger=" + trigger + ", notificationResponsiveness=" + notificationResponsiveness + ", expiryDateTime=" + expiryDateTime + ", dwellTime=" + dwellTime + "]";
    }

    @Override
    public final void writeToParcel(final Parcel out, final int flags) {
        // Write order must match the private Parcel constructor's read order, field for field.
        out.writeString(id);
        out.writeString(parent);
        out.writeString(type);
        out.writeString(latitude);
        out.writeString(longitude);
        out.writeString(radius);
        out.writeString(trigger);
        out.writeString(notificationResponsiveness);
        out.writeString(expiryDateTime);
        out.writeString(dwellTime);
    }

}
