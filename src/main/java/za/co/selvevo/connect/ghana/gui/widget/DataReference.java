/*
 * Describes a template's data element: record type, parent, request type, more-data text and an
 * optional selector field with its criterion value. Instances come from SAX attributes, from an
 * existing TemplateElement, from three strings, or from a Parcel. Every path except the Parcel one
 * names the superclass element "data"; the Parcel path restores whatever the superclass wrote.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class DataReference extends TemplateElement implements Parcelable {
    /**
     * The package-private constructor with a marker byte gives same-package code, such as a
     * creator, access to the private Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new DataReferenceCreator();
    private static final String TAG = DataReference.class.getSimpleName();

    /**
     * The first four strings pass through StringUtils.nullToEmpty, except parent in the SAX
     * constructor, which comes straight from getAttribute; selector and criterion are kept as
     * given and may be null.
     */
    public final String recordType;
    public final String parent;
    public final String requestType;
    public final String moreDataText;
    public final String selector;
    public final String criterion;

    /**
     * The read order must match writeToParcel: superclass state first, then recordType, parent,
     * requestType, moreDataText, selector, criterion.
     */
    private DataReference(Parcel in) {
        super(in);

        recordType = StringUtils.nullToEmpty(in.readString());
        parent = StringUtils.nullToEmpty(in.readString());
        requestType = StringUtils.nullToEmpty(in.readString());
        moreDataText = StringUtils.nullToEmpty(in.readString());
        // No nullToEmpty here, so a null selector or criterion survives a parcel round trip.
        selector = in.readString();
        criterion = in.readString();
    }

    /**
     * The marker byte is ignored; it only gives this constructor a signature distinct from the
     * private one.
     */
    DataReference(Parcel in, byte marker) {
        this(in);
    }

    /**
     * selector and criterion stay null.
     */
    public DataReference(String type, String parent, String requestType) {
        super("data", new HashMap<String, String>());
        this.recordType = StringUtils.nullToEmpty(type);
        this.parent = StringUtils.nullToEmpty(parent);
        this.requestType = StringUtils.nullToEmpty(requestType);
        this.moreDataText = "";
        this.selector = null;
        this.criterion = null;
    }

    /**
     * Used by fromTemplateElement; hands the element's attribute map to the superclass and takes
     * parent as a separate argument.
     */
    private DataReference(String type, String parent, String requestType, String moreDataText, String selector, String criterion, Map attributes) {
        super("data", attributes);
        this.parent = StringUtils.nullToEmpty(parent);
        this.recordType = StringUtils.nullToEmpty(type);
        this.requestType = StringUtils.nullToEmpty(requestType);
        this.moreDataText = StringUtils.nullToEmpty(moreDataText);
        this.selector = selector;
        this.criterion = criterion;
    }

    private DataReference(String type, String requestType, String moreDataText, String selectorField,
                          String selectorValue, Attributes parentAttributes) {
        super("data", parentAttributes);

        // parent is read through getAttribute after the super call that received the attributes,
        // and it is not wrapped in nullToEmpty.
        this.parent = getAttribute("parent");
        this.recordType = StringUtils.nullToEmpty(type);
        this.requestType = StringUtils.nullToEmpty(requestType);
        this.moreDataText = StringUtils.nullToEmpty(moreDataText);
        this.selector = selectorField;
        this.criterion = selectorValue;
    }

    /**
     * Reads with an empty namespace URI and does not read parent, because the constructor takes it
     * from the attributes. Any throwable is swallowed and null returned, so callers must check for
     * null.
     */
    public static DataReference fromAttributes(Attributes attributes) {
        DataReference dataReference = null;

        try {
            String type = attributes.getValue("", "type");
            String requestType  = attributes.getValue("", "requesttype");
            String moreDataText = attributes.getValue("", "moredatatext");
            String selectorField = attributes.getValue("", "selectorfield");
            String selectorValue = attributes.getValue("", "selectorvalue");

            dataReference = new DataReference(type, requestType, moreDataText, selectorField, selectorValue, attributes);
        } catch (Throwable e) {
        }

        return dataReference;
    }

    /**
     * Like fromAttributes but reads the element's attributes, parent included; returns null on any
     * throwable.
     */
    public static DataReference fromTemplateElement(TemplateElement element) {
        DataReference dataReference = null;

        try {
            String type = element.getAttribute("type");
            String parent = element.getAttribute("parent");
            String requestType  = element.getAttribute("requesttype");
            String moreDataText = element.getAttribute("moredatatext");
            String selectorField = element.getAttribute("selectorfield");
            String selectorValue = element.getAttribute("selectorvalue");

            dataReference = new DataReference(type, parent, requestType, moreDataText, selectorField, selectorValue, element.attributes);
        } catch (Throwable e) {
        }

        return dataReference;
    }

    @Override
    public int describeContents() {
        // No file descriptors are in the parcelled state.
        return 0;
    }

    @Override
    public String toString() {
        return "DataReference [parent:" + parent +
                "][type:" + recordType +
                "][request:" + requestType +
                "][moredata:" + moreDataText +
                "][selector:" + selector +
                "][criterion:" + criterion + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state first, mirroring the Parcel constructor; reordering these writes
        // scrambles every field read back.
        super.writeToParcel(dest, flags);

        dest.writeString(recordType);
        dest.writeString(parent);
        dest.writeString(requestType);
        dest.writeString(moreDataText);
        dest.writeString(selector);
        dest.writeString(criterion);
    }
}
