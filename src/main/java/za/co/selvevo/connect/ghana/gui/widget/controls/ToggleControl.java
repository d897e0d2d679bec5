/*
 * Shows a switch for TOGGLE template elements, with a text view beside it that shows the
 * template's truetext or falsetext to match the switch state. The start state comes only from the
 * value attribute. The bind methods do not move the switch; they only recompute two match flags,
 * which isVisible combines. Flips are handled by ToggleChangeListener, which reads this control's
 * texts, key and dynamic request fields.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class ToggleControl extends FormControl {

    private static final String TAG = ToggleControl.class.getSimpleName();
    private final int layoutId;
    private final String label;
    private final String iconId;
    /**
     * Null attributes become empty strings, so the value label never receives null.
     */
    final String trueText;
    final String falseText;
    /**
     * May be null; only a value of exactly "true" starts the switch on.
     */
    private final String value;
    final String parentKey;
    final String dynamicRequestType;
    private View rootView;
    /**
     * Reset to true by bindValues and bindValuePair, then cleared when the record's matchKey value
     * differs from matchValue.
     */
    public boolean matchesFormValue = true;

    public boolean matchesRelatedValue = true;

    private ToggleControl(final String label, final Template.TemplateElement item, final String iconId, final String value, final String trueText,
                          final String falseText, final String parentKey, final String dynamicRequestType) {
        super(item, true, false);
        this.layoutId = R.layout.control_toggle;
        this.iconId = StringUtils.nullToEmpty(iconId);
        this.label = StringUtils.nullToEmpty(label);
        this.value = value;
        this.trueText = StringUtils.nullToEmpty(trueText);
        this.falseText = StringUtils.nullToEmpty(falseText);

        this.parentKey = StringUtils.nullToEmpty(parentKey);
        this.dynamicRequestType = StringUtils.nullToEmpty(dynamicRequestType);
    }

    /**
     * Returns null for a null item, a missing type, or any type other than TOGGLE.
     */
    public static ToggleControl create(final Template.TemplateElement item) {
        if (item != null) {
            final String type = item.getAttribute("type");
            final String label = item.getAttribute("label");
            final String iconId = item.getAttribute("iconid");
            final String value = item.getAttribute("value");
            final String trueText = item.getAttribute("truetext");
            final String falseText = item.getAttribute("falsetext");
            final String dynamicRequestType = item.getAttribute("dynamicrequesttype");
            final String parentKey = item.getAttribute("parent");

            if ("TOGGLE".equals(type)) {
                return new ToggleControl(label, item, iconId, value, trueText, falseText, parentKey, dynamicRequestType);
            }
        }
        return null;
    }

    @Override
    public final View createView(final Activity activity, final ViewGroup parent, final LayoutInflater inflater) {
        final View container = inflater.inflate(layoutId, parent, false);
        final TextView valueView = (TextView) container.findViewById(R.id.label);
        final SwitchCompat toggleSwitch = (SwitchCompat) container.findViewById(R.id.toggle);

        // The state and its text are set before the listener is attached, so creating the view
        // raises no field change and does not set the VALUE tag.
        toggleSwitch.setChecked("true".equals(value));
        final String text = toggleSwitch.isChecked() ? trueText : falseText;
        valueView.setText(text);

        toggleSwitch.setOnCheckedChangeListener(new ToggleChangeListener(this, container, valueView));

        // Only the key is tagged here; ToggleChangeListener writes the VALUE tag when the switch
        // changes.
        container.setTag(R.string.KEY, key);

        rootView = container;
        return container;
    }

    @Override
    public final void clearPadding(final View rowView) {
        rowView.setPadding(0, 0, 0, 0);
        ((LinearLayout) rowView.findViewById(R.id.control)).setPadding(0, 0, 0, 0);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rowView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        rowView.setLayoutParams(lp);
    }

    @Override
    public final void applyValueText(final View row, final String value) {

    }

    @Override
    public final void setLinkedControl(View row, FormControl baseControl) {
        // Inside a list the row gets the list item selector background
        if (baseControl != null && baseControl instanceof ListControl) {
            LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.control);
            rowLayout.setBackgroundResource(R.drawable.listitem_selector);
        }
    }

    @Override
    public final void bindValues(final DataRecord actionData, final View rowView) {
        // Only visibility is affected, since record values never move the switch;
        // matchesRelatedValue keeps its last value.
        matchesFormValue = true;
        if (!StringUtils.isEmpty(matchKey) && !StringUtils.isEmpty(matchValue)) {
            if (!matchValue.equals(actionData.getValue(matchKey))) {
                matchesFormValue = false;
            }
        }
    }

    @Override
    public final void bindValuePair(DataRecord aValueActionData, DataRecord aChangeActionData, View rowView) {
        // Both flags start true, so a null record leaves its side visible.
        matchesFormValue = true;
        matchesRelatedValue = true;

        if (aValueActionData != null && !StringUtils.isEmpty(matchKey) && !StringUtils.isEmpty(matchValue)) {
            if (!matchValue.equals(aValueActionData.getValue(matchKey))) {
                matchesFormValue = false;
            }
        }

        if (aChangeActionData != null && !StringUtils.isEmpty(changeMatchKey) && !StringUtils.isEmpty(changeMatchValue)) {
            if (!changeMatchValue.equals(aChangeActionData.getValue(changeMatchKey))) {
                matchesRelatedValue = false;
            }
        }
    }

    @Override
    public final void setValue(final View rowView, final String value) {

    }

    @Override
    public final void bindRangeValues(DataRecord actionData, View rowView) {
        // Uses the change-side keys only and leaves matchesFormValue untouched.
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
    public final void bindLabelValue(final DataRecord actionData, final View row) {

    }

    @Override
    public final boolean isVisible() {
        return matchesFormValue && matchesRelatedValue;
    }
}
