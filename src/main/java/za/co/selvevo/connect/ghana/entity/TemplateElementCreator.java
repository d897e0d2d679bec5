/*
 * Rebuilds Template.TemplateElement objects through the element's Parcel constructor and makes
 * arrays of them of the size Android asks for.
 */
package za.co.selvevo.connect.ghana.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TemplateElementCreator implements Parcelable.Creator<Template.TemplateElement> {

    @Override
    public Template.TemplateElement createFromParcel(Parcel in) {
        return new Template.TemplateElement(in);
    }

    @Override
    public Template.TemplateElement[] newArray(int size) {
        return new Template.TemplateElement[size];
    }
}
