package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.layout.FormLayout;
import za.co.selvevo.connect.ghana.gui.widget.controls.InputControl;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The keyboard's action key on a text field: in a form it moves to the next field; on the last
 * field (or a field outside a form) it submits, as the field's submit action says or else as the
 * taskbar's right (SUBMIT) button does.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {

    private final FormLayout layout;
    private final Activity activity;
    private final InputControl control;

    public EditorActionHandler(Activity activity) {
        this(null, null, activity, null);
    }

    public EditorActionHandler(FormLayout layout, EditText field, Activity activity, InputControl control) {
        this.layout = layout;
        this.activity = activity;
        this.control = control;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (layout != null && !layout.focusNextField(activity)) {
            return true;
        }
        if (control != null && !StringUtils.isEmpty(control.submitAction)) {
            ((ZoneActivity) activity).submitForm(control.submitAction, control.parentKey);
            return true;
        }
        View submit = activity.findViewById(R.id.taskbar_right);
        if (submit != null && submit.getVisibility() == View.VISIBLE) {
            submit.performClick();
        }
        return true;
    }
}
