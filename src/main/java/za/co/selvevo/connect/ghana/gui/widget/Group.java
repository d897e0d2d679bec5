/*
 * Immutable group heading: left and right text, a field with a value, and an entity sort field. It
 * is built from SAX attributes or from a Parcel, and every string passes through
 * StringUtils.nullToEmpty on both paths.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class Group implements Parcelable {
    public static final Parcelable.Creator CREATOR = new GroupCreator();
    private static final String TAG = Group.class.getSimpleName();

    public final String leftText;
    public final String rightText;
    public final String field;
    public final String value;
    public final String entitySortField;

    /**
     * Reads in writeToParcel's order: leftText, rightText, field, value, entitySortField.
     */
    private Group(Parcel in) {
        leftText = StringUtils.nullToEmpty(in.readString());
        rightText = StringUtils.nullToEmpty(in.readString());
        field = StringUtils.nullToEmpty(in.readString());
        value = StringUtils.nullToEmpty(in.readString());
        entitySortField = StringUtils.nullToEmpty(in.readString());
    }

    /**
     * The marker byte is unused; it only exposes the private Parcel constructor to package code.
     */
    Group(Parcel in, byte marker) {
        this(in);
    }

    private Group(String leftText, String rightText, String field, String value, String entitySortField) {
        this.leftText = StringUtils.nullToEmpty(leftText);
        this.rightText = StringUtils.nullToEmpty(rightText);
        this.field = StringUtils.nullToEmpty(field);
        this.value = StringUtils.nullToEmpty(value);
        this.entitySortField = StringUtils.nullToEmpty(entitySortField);
    }

    /**
     * Lowercase attribute names with an empty namespace URI; a throwable yields null instead of a
     * Group.
     */
    public static Group fromAttributes(Attributes attributes) {
        Group group = null;

        try {
            String leftText  = attributes.getValue("", "lefttext");
            String rightText = attributes.getValue("", "righttext");
            String field = attributes.getValue("", "field");
            String value = attributes.getValue("", "value");
            String entitySortField = attributes.getValue("", "entitysortfield");

            group = new Group(leftText, rightText, field, value, entitySortField);
        } catch (Throwable e) {
        }

        return group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(leftText);
        dest.writeString(rightText);
        dest.writeString(field);
        dest.writeString(value);
        dest.writeString(entitySortField);
    }
}
