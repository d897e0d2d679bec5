/*
 * Builds a text input for AMOUNT_TEXTBOX template elements on top of InputControl and picks one of
 * two layouts from the allownegative attribute. The shared InputControl path makes its view with
 * no filters beyond the length limit, and the row's padding and margins are cleared to zero.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;

public class AmountTextControl extends InputControl {

    @SuppressWarnings("unused")
    private static final String TAG = AmountTextControl.class.getSimpleName();

    /**
     * The negative layout is chosen only when allownegative is exactly "true"; any other value, or
     * none, gives the plain amount layout.
     */
    private AmountTextControl(String label, String value, String maxLength, Template.TemplateElement item, String textColour,
                              String borderColour) {
        super("true".equals(item.getAttribute("allownegative"))? R.layout.control_amount_negative: R.layout.control_amount,
                label, value, maxLength, item, textColour, borderColour);
    }

    /**
     * Returns null for a null item or for any type other than AMOUNT_TEXTBOX; a missing length
     * falls back to 20 in InputControl.
     */
    public static AmountTextControl create(Template.TemplateElement item) {
        if (item != null) {
            final String type = item.getAttribute("type");
            final String label = item.getAttribute("label");
            final String value = item.getAttribute("value");
            final String length = item.getAttribute("length");
            final String textColour = item.getAttribute("textcolour");
            final String borderColour = item.getAttribute("bordercolour");
            if (type.equals("AMOUNT_TEXTBOX")) {
                return new AmountTextControl(label, value, length, item, textColour, borderColour);
            }
        }
        return null;
    }

    @Override
    public final View createView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        // With an empty filter array, the length limit is the field's only filter.
        return super.createView(activity, parent, inflater, new InputFilter[0]);
    }

    @Override
    public final void clearPadding(View rowView) {
        rowView.setPadding(0, 0, 0, 0);
        // The cast needs the row's layout params to be MarginLayoutParams, and setting them again
        // applies the zeroed margins.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rowView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        rowView.setLayoutParams(lp);
    }
}
