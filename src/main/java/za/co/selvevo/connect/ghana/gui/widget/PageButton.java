/*
 * Describes a page button: type, ui id, parent, label text, icon id and an enabled flag. It is
 * built from SAX attributes, directly, or from a Parcel. enabled is not parcelled: the Parcel
 * constructor derives it from the other fields, while the public constructor sets it true.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class PageButton implements Parcelable {
    public static final Parcelable.Creator CREATOR = new PageButtonCreator();
    private static final String TAG = PageButton.class.getSimpleName();

    public final String type;
    public final String uiId;
    public final String parent;
    public final String text;
    public final String iconId;
    public final boolean enabled;

    private PageButton(Parcel in) {
        type = StringUtils.nullToEmpty(in.readString());
        uiId = StringUtils.nullToEmpty(in.readString());
        parent = StringUtils.nullToEmpty(in.readString());
        text = StringUtils.nullToEmpty(in.readString());
        iconId = StringUtils.nullToEmpty(in.readString());

        // Enabled when the button has an action (type REFRESH or BACK, or a non-empty uiId) and
        // something to show (text or an icon). Example: type LINK, empty uiId and text Next gives
        // false; type BACK with only an icon id gives true.
        if (("REFRESH".equals(type) || "BACK".equals(type) || !StringUtils.isEmpty(uiId))
                && (!StringUtils.isEmpty(text) || !StringUtils.isEmpty(iconId))) {
            enabled = true;
        } else {
            enabled = false;
        }
    }

    PageButton(Parcel in, byte marker) {
        this(in);
    }

    public PageButton(String type, String uiId, String parent, String text, String iconId) {
        this.type = StringUtils.nullToEmpty(type);
        this.uiId = StringUtils.nullToEmpty(uiId);
        this.parent = StringUtils.nullToEmpty(parent);
        this.text = StringUtils.nullToEmpty(text);
        this.iconId = StringUtils.nullToEmpty(iconId);
        // Direct construction skips the check above, so such a button is enabled even with no uiId
        // or label.
        this.enabled = true;
    }

    /**
     * Lowercase attributes with an empty namespace URI; returns null on any throwable, otherwise
     * an enabled button.
     */
    public static PageButton fromAttributes(Attributes attributes) {
        PageButton pageButton = null;

        try {
            String type  = attributes.getValue("", "type");
            String uiId  = attributes.getValue("", "uiid");
            String parent  = attributes.getValue("", "parent");
            String text = attributes.getValue("", "text");
            String iconId = attributes.getValue("", "iconid");

            pageButton = new PageButton(type, uiId, parent, text, iconId);
        } catch (Throwable e) {
        }

        return pageButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the five strings; the Parcel constructor recomputes enabled.
        dest.writeString(type);
        dest.writeString(uiId);
        dest.writeString(parent);
        dest.writeString(text);
        dest.writeString(iconId);
    }
}
