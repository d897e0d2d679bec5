/*
 * Shows a labelled checkbox for CHECKBOX template elements and keeps its checked state and its
 * visibility in step with data records. The bind methods move the box only for record values of
 * exactly "true" or "false". They also recompute two match flags: matchesFormValue from the
 * value-side keys and matchesRelatedValue from the change-side keys, and isVisible needs both to
 * be true. User toggles go through CheckBoxChangeListener, which reads this control's listener,
 * key and dynamic request fields.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import fnb.event.FieldChangeEvent;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class CheckBoxControl extends FormControl {

    private static final String TAG = CheckBoxControl.class.getSimpleName();
    private final String label;
    /**
     * True only for a template value of exactly "true", so "TRUE" or a missing value starts the
     * box unchecked.
     */
    private final boolean checkedValue;
    /**
     * Reset to true at the start of bindValues and bindValuePair, then cleared when the record's
     * matchKey value differs from matchValue.
     */
    public boolean matchesFormValue = true;

    /**
     * Follows the same rule on the change side, using changeMatchKey and changeMatchValue, and is
     * recomputed by bindValuePair and bindRangeValues.
     */
    public boolean matchesRelatedValue = true;
    /**
     * Not passed through nullToEmpty, unlike the label.
     */
    final String parentKey;
    final String dynamicRequestType;

    private CheckBoxControl(String label, String value, Template.TemplateElement item) {
        super(item, true, false);
        this.label = StringUtils.nullToEmpty(label);
        this.checkedValue = "true".equals(value);
        this.parentKey = item.getAttribute("parent");
        this.dynamicRequestType = item.getAttribute("dynamicrequesttype");
    }

    /**
     * Returns null for a null item or for any type other than CHECKBOX.
     */
    public static CheckBoxControl create(Template.TemplateElement item) {
        if (item != null) {
            final String type = item.getAttribute("type");
            final String label = item.getAttribute("label");
            final String value = item.getAttribute("value");

            if (type.equals("CHECKBOX")) {
                return new CheckBoxControl(label, value, item);
            }
        }
        return null;
    }

    @Override
    public final View createView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.control_checkbox, parent, false);
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);

        checkbox.setText(label);
        // The check is set before the listener is attached, so the initial state raises no field
        // change and does not set the VALUE tag.
        checkbox.setChecked(checkedValue);

        final CheckBoxChangeListener listener = new CheckBoxChangeListener(this, view);
        checkbox.setOnCheckedChangeListener(listener);

        return view;
    }

    @Override
    public final void clearPadding(View rowView) {
        rowView.setPadding(0, 0, 0, 0);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rowView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        rowView.setLayoutParams(lp);
    }

    @Override
    public final void setLinkedControl(View row, FormControl baseControl) {
    }

    @Override
    public final void bindEvent(FieldChangeEvent event, View rowView) {
        final CheckBox field = (CheckBox) rowView.findViewById(R.id.checkbox);
        // Any value other than "true", null included, unchecks the box. The tag is set directly
        // because setChecked calls the listener only when the state really changes.
        final boolean value = "true".equals(event.value);
        rowView.setTag(R.string.VALUE, String.valueOf(value));
        field.setChecked(value);
    }

    @Override
    public final void bindValues(DataRecord actionData, View rowView) {
        CheckBox field = (CheckBox) rowView.findViewById(R.id.checkbox);
        // Only "true" and "false" move the box; any other value, or a missing one, leaves its
        // current state.
        if (!StringUtils.isEmpty(valueKey)) {
            final String value = actionData.getValue(valueKey);
            if ("true".equals(value)) {
                field.setChecked(true);
            } else if ("false".equals(value)) {
                field.setChecked(false);
            }
        }

        // matchesRelatedValue is left as the last bindRangeValues or bindValuePair call set it.
        matchesFormValue = true;
        if (!StringUtils.isEmpty(matchKey) && !StringUtils.isEmpty(matchValue)) {
            if (!matchValue.equals(actionData.getValue(matchKey))) {
                matchesFormValue = false;
            }
        }
    }

    @Override
    public final void bindValuePair(DataRecord aValueActionData, DataRecord aChangeActionData, View rowView) {
        CheckBox field = (CheckBox) rowView.findViewById(R.id.checkbox);
        // The default comes first, so a value the records hold replaces it.
        if (!StringUtils.isEmpty(defaultValue)) {
            if ("true".equals(defaultValue)) {
                field.setChecked(true);
            } else if ("false".equals(defaultValue)) {
                field.setChecked(false);
            }
        }

        matchesFormValue = true;
        matchesRelatedValue = true;

        // Example: defaultValue "true", value record "false" and no changeKey; the box is checked,
        // then unchecked, and ends unchecked.
        if (aValueActionData != null && !StringUtils.isEmpty(valueKey)) {
            final String value = aValueActionData.getValue(valueKey);
            if ("true".equals(value)) {
                field.setChecked(true);
            } else if ("false".equals(value)) {
                field.setChecked(false);
            }
        }

        if (aValueActionData != null && !StringUtils.isEmpty(matchKey) && !StringUtils.isEmpty(matchValue)) {
            if (!matchValue.equals(aValueActionData.getValue(matchKey))) {
                matchesFormValue = false;
            }
        }

        // The change record is applied last, so its "true" or "false" overrides both earlier
        // steps.
        if (aChangeActionData != null && !StringUtils.isEmpty(changeKey)) {
            final String value = aChangeActionData.getValue(changeKey);
            if ("true".equals(value)) {
                field.setChecked(true);
            } else if ("false".equals(value)) {
                field.setChecked(false);
            }
        }

        if (aChangeActionData != null && !StringUtils.isEmpty(changeMatchKey) && !StringUtils.isEmpty(changeMatchValue)) {
            if (!changeMatchValue.equals(aChangeActionData.getValue(changeMatchKey))) {
                matchesRelatedValue = false;
            }
        }
    }

    @Override
    public final void setValue(View rowView, String value) {
        boolean checked = "true".equals(value);
        CheckBox field = (CheckBox) rowView.findViewById(R.id.checkbox);
        field.setChecked(checked);
        rowView.setTag(R.string.KEY, key);
        // Written here because setChecked calls the listener only on a real change, so an
        // unchanged box would otherwise keep an old or missing tag.
        rowView.setTag(R.string.VALUE, checked? "true": "false");
    }

    @Override
    public final void bindRangeValues(DataRecord actionData, View rowView) {
        CheckBox field = (CheckBox) rowView.findViewById(R.id.checkbox);
        // Uses the change-side keys only and leaves matchesFormValue untouched.
        if (!StringUtils.isEmpty(changeKey)) {
            final String value = actionData.getValue(changeKey);
            if ("true".equals(value)) {
                field.setChecked(true);
            } else if ("false".equals(value)) {
                field.setChecked(false);
            }
        }

        matchesRelatedValue = true;
        if (!StringUtils.isEmpty(changeMatchKey) && !StringUtils.isEmpty(changeMatchValue)) {
            if (!changeMatchValue.equals(actionData.getValue(changeMatchKey))) {
                matchesRelatedValue = false;
            }
        }
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final void bindLabelValue(final DataRecord actionData, final View rowView) {
        // Unlike bindValues, any value other than "true" unchecks the box.
        final String value = actionData.getValue("value");
        final CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);
        final boolean isChecked = "true".equals(value);
        checkbox.setChecked(isChecked);
    }

    @Override
    public final boolean isVisible() {
        return matchesFormValue && matchesRelatedValue;
    }
}
