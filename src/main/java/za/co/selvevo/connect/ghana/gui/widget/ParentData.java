/*
 * Template element named "parentdata" that describes how a parent record is shown: record type,
 * parent, icon id, a title field, and labelled top and bottom fields. It is built from SAX
 * attributes or restored from a Parcel after the superclass's own state. writeToParcel and the
 * Parcel constructor must keep the same order, superclass first.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class ParentData extends TemplateElement implements Parcelable {
    /**
     * Same-package code, such as a creator, reaches the private Parcel constructor through the
     * package-private one with a marker byte.
     */
    public static final Parcelable.Creator CREATOR = new ParentDataCreator();
    private static final String TAG = ParentData.class.getSimpleName();

    /**
     * All but parent pass through StringUtils.nullToEmpty on every path; parent gets it only when
     * read from a parcel.
     */
    public final String recordType;
    public final String parent;
    public final String iconId;
    public final String titleField;
    public final String topLabelField;
    public final String topField;
    public final String bottomLabelField;
    public final String bottomField;

    /**
     * The read order must match writeToParcel: superclass state first, then recordType, parent, iconId,
     * titleField, topLabelField, topField, bottomLabelField, bottomField.
     */
    private ParentData(Parcel in) {
        super(in);

        recordType = StringUtils.nullToEmpty(in.readString());
        parent = StringUtils.nullToEmpty(in.readString());
        iconId = StringUtils.nullToEmpty(in.readString());
        titleField = StringUtils.nullToEmpty(in.readString());
        topLabelField = StringUtils.nullToEmpty(in.readString());
        topField = StringUtils.nullToEmpty(in.readString());
        bottomLabelField = StringUtils.nullToEmpty(in.readString());
        bottomField = StringUtils.nullToEmpty(in.readString());
    }

    /**
     * The marker byte is ignored and only separates this signature from the private one.
     */
    ParentData(Parcel in, byte marker) {
        this(in);
    }

    /**
     * The attributes go to the superclass under the name parentdata, and parent is read back
     * through getAttribute rather than passed in.
     */
    private ParentData(String type, String iconId, String titleField, String topLabelField,
                       String topField, String bottomLabelField, String bottomField,
                       Attributes attributes) {
        super("parentdata", attributes);

        // Must come after the super call; unlike the parcel path, the value is not wrapped in
        // nullToEmpty.
        this.parent = getAttribute("parent");
        this.recordType = StringUtils.nullToEmpty(type);
        this.iconId = StringUtils.nullToEmpty(iconId);
        this.titleField = StringUtils.nullToEmpty(titleField);
        this.topLabelField = StringUtils.nullToEmpty(topLabelField);
        this.topField = StringUtils.nullToEmpty(topField);
        this.bottomLabelField = StringUtils.nullToEmpty(bottomLabelField);
        this.bottomField = StringUtils.nullToEmpty(bottomField);
    }

    /**
     * Reads lowercase names with an empty namespace URI and leaves parent to the constructor. Any
     * throwable, including one from the superclass constructor, yields null.
     */
    public static ParentData fromAttributes(Attributes attributes) {
        ParentData parentData = null;

        try {
            String type  = attributes.getValue("", "type");
            String iconId  = attributes.getValue("", "iconid");
            String titleField = attributes.getValue("", "titlefield");
            String topLabelField = attributes.getValue("", "toplabelfield");
            String topField = attributes.getValue("", "topfield");
            String bottomLabelField = attributes.getValue("", "bottomlabelfield");
            String bottomField = attributes.getValue("", "bottomfield");

            parentData = new ParentData(type, iconId, titleField, topLabelField,
                    topField, bottomLabelField, bottomField, attributes);
        } catch (Throwable e) {
        }

        return parentData;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are parcelled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass first, mirroring the Parcel constructor; a change in order here must be
        // matched there.
        super.writeToParcel(dest, flags);

        dest.writeString(recordType);
        dest.writeString(parent);
        dest.writeString(iconId);
        dest.writeString(titleField);
        dest.writeString(topLabelField);
        dest.writeString(topField);
        dest.writeString(bottomLabelField);
        dest.writeString(bottomField);
    }
}
