/*
 * Reacts to a checkbox toggle by storing "true" or "false" as the row's VALUE tag. When the owning
 * CheckBoxControl has a listener, it reports a field change and may ask for a dynamic update.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.view.View;
import android.widget.CompoundButton;

import fnb.event.FieldChangeEvent;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {

    final CheckBoxControl owner;
    final View view;

    CheckBoxChangeListener(CheckBoxControl owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        // The tag is written even when no listener is set, so the row always holds the box's
        // current state.
        view.setTag(R.string.VALUE, String.valueOf(isChecked));

        if (owner.listener != null) {
            owner.listener.onFieldChanged(new FieldChangeEvent(owner.fieldName, String.valueOf(isChecked), owner.key));
            if (owner.autoSubmit && StringUtils.isNotEmpty(owner.dynamicRequestType)) {
                owner.listener.requestDynamicUpdate("formcontrol", owner.parentKey, owner.dynamicRequestType);
            }
        }
    }
}
