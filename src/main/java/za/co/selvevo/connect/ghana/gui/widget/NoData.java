/*
 * Holds the icon id and text for a no-data state, built from SAX attributes or from a Parcel; both
 * strings pass through StringUtils.nullToEmpty.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.util.StringUtils;

public class NoData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NoDataCreator();
    private static final String TAG = NoData.class.getSimpleName();

    public final String iconId;
    public final String text;

    /**
     * Reads iconId then text, the order writeToParcel writes them.
     */
    private NoData(Parcel in) {
        iconId = StringUtils.nullToEmpty(in.readString());
        text = StringUtils.nullToEmpty(in.readString());
    }

    /**
     * The marker byte is unused; it only makes the private Parcel constructor reachable from the
     * package.
     */
    NoData(Parcel in, byte marker) {
        this(in);
    }

    private NoData(String iconId, String text) {
        this.iconId = StringUtils.nullToEmpty(iconId);
        this.text = StringUtils.nullToEmpty(text);
    }

    /**
     * Reads iconid and text with an empty namespace URI; any throwable yields null.
     */
    public static NoData fromAttributes(Attributes attributes) {
        NoData noData = null;

        try {
            String iconId  = attributes.getValue("", "iconid");
            String text = attributes.getValue("", "text");

            noData = new NoData(iconId, text);
        } catch (Throwable e) {
        }

        return noData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iconId);
        dest.writeString(text);
    }
}
