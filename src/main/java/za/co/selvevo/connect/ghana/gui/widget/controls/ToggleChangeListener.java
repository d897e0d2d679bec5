/*
 * Handles a switch flip for a ToggleControl. It records the state as the row's VALUE tag, shows
 * the owner's true or false text in the value label, and reports the change to the owner's
 * listener when one is set.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import fnb.event.FieldChangeEvent;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ToggleControl owner;
    final View view;
    final TextView valueLabel;

    ToggleChangeListener(final ToggleControl owner, final View view, final TextView valueLabel) {
        this.owner = owner;
        this.view = view;
        this.valueLabel = valueLabel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        view.setTag(R.string.VALUE, String.valueOf(isChecked));
        final String value;
        if (isChecked) {
            // ToggleControl turns missing texts into empty strings, so setText never receives
            // null.
            value = owner.trueText;
        } else {
            value = owner.falseText;
        }
        valueLabel.setText(value);

        if (owner.listener != null) {
            owner.listener.onFieldChanged(new FieldChangeEvent(owner.fieldName, String.valueOf(isChecked), owner.key));
            // An empty dynamicRequestType skips the update.
            if (owner.autoSubmit && StringUtils.isNotEmpty(owner.dynamicRequestType)) {
                owner.listener.requestDynamicUpdate("formcontrol", owner.parentKey, owner.dynamicRequestType);
            }
        }
    }
}
