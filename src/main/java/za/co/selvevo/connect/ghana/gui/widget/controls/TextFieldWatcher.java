/*
 * Forwards each text change of an InputControl field, whether typed or set by code, to the row's
 * VALUE tag and the control's listener.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import fnb.event.FieldChangeEvent;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class TextFieldWatcher implements TextWatcher {
    final InputControl owner;
    final View view;

    TextFieldWatcher(final InputControl owner, final View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        // The tag is kept current even when there is no listener.
        view.setTag(R.string.VALUE, editable.toString());
        if (owner.listener != null) {
            owner.listener.onFieldChanged(new FieldChangeEvent(owner.fieldName, editable.toString(), owner.key));
            // With autoSubmit and a dynamic request type, this runs after every change, so each
            // keystroke sends one request.
            if (owner.autoSubmit && StringUtils.isNotEmpty(owner.dynamicRequestType)) {
                owner.listener.requestDynamicUpdate("formcontrol", owner.parentKey, owner.dynamicRequestType);
            }
        }
    }

    /**
     * Only afterTextChanged is used; the other two callbacks do nothing.
     */
    @Override
    public final void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {

    }

    @Override
    public final void onTextChanged(final CharSequence text, final int start, final int before, final int count) {

    }
}
