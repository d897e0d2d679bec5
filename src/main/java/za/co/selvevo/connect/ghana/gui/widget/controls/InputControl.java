/*
 * Base for single-line text inputs built from template elements. The constructor reads the label,
 * value, length, icon, hint, focus and colour attributes. createView inflates a layout chosen by
 * the subclass, draws the label as a coloured left drawable, and attaches a length filter plus any
 * filters the caller passes. A TextFieldWatcher on the field pushes each edit into the row's VALUE
 * tag and the control's listener, so text set by the bind methods is reported the same way. The
 * bind methods fill the field from data records and set a single valid flag, which isVisible
 * returns.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fnb.event.FieldChangeEvent;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.ColoredIconDrawable;
import za.co.selvevo.connect.ghana.util.StringUtils;

public abstract class InputControl extends FormControl {

    private static final String TAG = InputControl.class.getSimpleName();
    private final int layoutId;
    private final String label;
    private final String value;
    /**
     * Defaults to 20 when the length attribute is empty or missing; a non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    private final int maxLength;
    private String iconId;
    private String iconUiId;
    private final String hint;
    private String autoFocus;
    public String submitAction;
    private String textColour;
    private String borderColour;
    /**
     * Overwritten only when a match key and a match value are both present, so without them the
     * previous result stays.
     */
    private boolean valid = true;
    /**
     * When true, the label becomes the field's hint.
     */
    boolean labelAsHint = false;
    public final String parentKey;
    final String dynamicRequestType;
    public FormControl linkedControl;
    public ZoneActivity zoneActivity;

    protected InputControl(int layoutId, String label, String value, String maxLength, Template.TemplateElement item, String textColour,
                               String borderColour) {
        super(item, true, false);
        this.layoutId = layoutId;

        this.parentKey = item.getAttribute("parent");
        this.dynamicRequestType = item.getAttribute("dynamicrequesttype");
        this.label = StringUtils.nullToEmpty(label);
        this.value = StringUtils.nullToEmpty(value);

        if (TextUtils.isEmpty(maxLength)) {
            this.maxLength = 20;
        } else {
            this.maxLength = Integer.valueOf(maxLength);
        }
        this.iconId = item.getAttribute("iconid");
        this.iconUiId = item.getAttribute("iconuiid");
        this.hint = item.getAttribute("hint");
        this.autoFocus = item.getAttribute("autofocus");
        this.submitAction = item.getAttribute("submitaction");
        this.textColour = StringUtils.nullToEmpty(textColour);
        this.borderColour = StringUtils.nullToEmpty(borderColour);
    }

    /**
     * Trims, drops one trailing colon and trims again: "Amount: " becomes "Amount", "Amount::"
     * becomes "Amount:", and null becomes an empty string.
     */
    private static String stripTrailingColon(final String string) {
        String trimmedString = string == null ? "" : string.trim();
        if (trimmedString.endsWith(":")) {
            trimmedString = trimmedString.substring(0, trimmedString.length() - 1).trim();
        }
        return trimmedString;
    }

    /**
     * Stores the raw value as the VALUE tag, shows it with null as empty text, and moves the
     * cursor to the end. The label view is updated only for non-empty text.
     */
    private static void bindField(String labelText, String valueText, View rowView) {
        rowView.setTag(R.string.VALUE, valueText);
        EditText valueEdit = (EditText) rowView.findViewById(R.id.field);
        valueEdit.setText(StringUtils.nullToEmpty(valueText));
        valueEdit.setSelection(valueEdit.getText().length());
        if (!TextUtils.isEmpty(labelText)) {
            TextView labelView = (TextView) rowView.findViewById(R.id.label);
            labelView.setText(labelText);
        }
    }

    /**
     * Accepts only ASCII letters and digits, so accented letters, spaces and punctuation return
     * false.
     */
    protected static boolean isAlphanumeric(char c) {
        return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(c) != -1;
    }

    protected final View createView(Activity activity, ViewGroup parent, LayoutInflater inflater, InputFilter... filters) {
        // The activity must be a ZoneActivity, or this cast throws ClassCastException.
        this.zoneActivity = (ZoneActivity) activity;
        View view = inflater.inflate(this.layoutId, parent, false);
        TextView labelView = (TextView) view.findViewById(R.id.label);
        EditText valueField = (EditText) view.findViewById(R.id.field);

        // The label view is hidden because the ColoredIconDrawable draws the label text instead.
        labelView.setVisibility(View.GONE);

        // The icon shows only when iconuiid is set and the layout has a right icon button. The
        // bitmap is looked up by iconid, and the default list icon is used when none is found.
        if (!StringUtils.isEmpty(iconUiId)) {
            ImageView iconButton = (ImageView) view.findViewById(R.id.righticonbutton);
            if (iconButton != null) {
                iconButton.setVisibility(View.VISIBLE);

                Bitmap icon = ((FNBZone) activity.getApplication()).getIconHandler().getBitmap(this.iconId, activity);
                if (icon != null) {
                    iconButton.setImageBitmap(icon);
                } else {
                    iconButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.list_default_icon));
                }
                iconButton.setTag(R.string.TYPE, "SUBMIT");
                iconButton.setTag(R.string.UIID, iconUiId);
                iconButton.setTag(R.string.PARENT, parentKey);
            }
        }
        final ColoredIconDrawable drawable;
        // textColour must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException. Without it, the teal resource is used.
        if (!TextUtils.isEmpty(this.textColour)) {
            drawable = new ColoredIconDrawable(activity, label, Color.parseColor(this.textColour));
        } else {
            drawable = new ColoredIconDrawable(activity, label, activity.getResources().getColor(R.color.teal));
        }
        if (usesLabelWidth) {
            // The width comes from the parent's LABEL_WIDTH tag and is applied only when the label
            // is not empty.
            final Integer width = (Integer) parent.getTag(R.string.LABEL_WIDTH);
            if (width != null && !StringUtils.isEmpty(label)) {
                drawable.labelWidth = width;
            }
        }
        valueField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        // With labelAsHint, the label replaces any hint attribute; otherwise the hint is shown
        // only when it is set.
        if (!labelAsHint) {
            if (StringUtils.isNotEmpty(hint)) {
                valueField.setHint(stripTrailingColon(hint));
            }
        } else {
            labelView.setVisibility(View.GONE);
            valueField.setHint(stripTrailingColon(label));
        }

        // Set before the filters and the watcher are attached, so the initial value is not cut to
        // maxLength and raises no field change event.
        valueField.setText(value);

        // The length limit always comes first, followed by the caller's filters
        InputFilter[] combinedFilters = new InputFilter[filters.length + 1];
        int i = 0;
        // Example: maxLength 10 and no caller filters give a one-element array holding a
        // 10-character limit.
        combinedFilters[i++] = lengthFilter;
        for (InputFilter filter : filters) {
            combinedFilters[i++] = filter;
        }
        valueField.setFilters(combinedFilters);

        valueField.addTextChangedListener(new TextFieldWatcher(this, view));
        if ("true".equals(this.autoFocus)) {
            valueField.requestFocus();
        }
        if (!TextUtils.isEmpty(this.textColour)) {
            labelView.setTextColor(Color.parseColor(this.textColour));
        }
        if (!TextUtils.isEmpty(this.borderColour)) {
            valueField.setTextColor(Color.parseColor(this.borderColour));
            // borderColour tints both the typed text and the field background.
            valueField.getBackground().setColorFilter(Color.parseColor(this.borderColour), PorterDuff.Mode.SRC_ATOP);
        }
        return view;
    }

    @Override
    public final FormControl getLinkedControl() {
        return this.linkedControl;
    }

    @Override
    public final void setLinkedControl(View view, FormControl linkedControl) {
        // The row view is ignored; only the control reference is stored.
        this.linkedControl = linkedControl;
    }

    @Override
    public final void bindEvent(FieldChangeEvent event, View rowView) {
        bindField(null, event.value, rowView);
    }

    @Override
    public final void bindValues(DataRecord actionData, View rowView) {
        EditText field = (EditText) rowView.findViewById(R.id.field);
        if (!StringUtils.isEmpty(valueKey)) {
            // setText runs the TextFieldWatcher, so the bound text also updates the VALUE tag and
            // reaches the listener.
            field.setText(StringUtils.nullToEmpty(actionData.getValue(valueKey)));
        }

        if (!StringUtils.isEmpty(matchKey) && !StringUtils.isEmpty(matchValue)) {
            valid = matchValue.equals(actionData.getValue(matchKey));
        }
    }

    @Override
    public final void bindValuePair(DataRecord aValueActionData, DataRecord aChangeActionData, View rowView) {
        EditText field = (EditText) rowView.findViewById(R.id.field);
        // The order sets the final text: the value record first, then the change record, then a
        // non-empty defaultValue, which wins over both.
        if (aValueActionData != null && !StringUtils.isEmpty(valueKey)) {
            field.setText(StringUtils.nullToEmpty(aValueActionData.getValue(valueKey)));
        }

        if (aValueActionData != null && !StringUtils.isEmpty(matchKey) && !StringUtils.isEmpty(matchValue)) {
            valid = matchValue.equals(aValueActionData.getValue(matchKey));
        }

        if (aChangeActionData != null && !StringUtils.isEmpty(changeKey)) {
            field.setText(StringUtils.nullToEmpty(aChangeActionData.getValue(changeKey)));
        }

        // This result replaces the value-side one. For example, if matchValue is met but
        // changeMatchValue "X" is compared against "Y", valid ends false.
        if (aChangeActionData != null && !StringUtils.isEmpty(changeMatchKey) && !StringUtils.isEmpty(changeMatchValue)) {
            valid = changeMatchValue.equals(aChangeActionData.getValue(changeMatchKey));
        }

        if (!StringUtils.isEmpty(defaultValue)) {
            field.setText(defaultValue);
        }
    }

    @Override
    public final void setValue(View rowView, String value) {
        // Null becomes an empty string for both the field and the tag.
        String text = StringUtils.nullToEmpty(value);
        EditText edit = (EditText) rowView.findViewById(R.id.field);
        edit.setText(text);
        rowView.setTag(R.string.VALUE, text);
    }

    @Override
    public final void bindRangeValues(DataRecord actionData, View rowView) {
        EditText field = (EditText) rowView.findViewById(R.id.field);
        // Only the change-side keys are read here.
        if (!StringUtils.isEmpty(changeKey)) {
            field.setText(StringUtils.nullToEmpty(actionData.getValue(changeKey)));
        }

        if (!StringUtils.isEmpty(changeMatchKey) && !StringUtils.isEmpty(changeMatchValue)) {
            valid = changeMatchValue.equals(actionData.getValue(changeMatchKey));
        }
    }

    @Override
    public final boolean isEditable() {
        return true;
    }

    @Override
    public final void bindLabelValue(DataRecord actionData, View rowView) {
        // Reads the record's literal "label" and "value" keys, not the template's valueKey.
        bindField(actionData.getValue("label"), actionData.getValue("value"), rowView);
    }

    @Override
    public final boolean isVisible() {
        return valid;
    }

}
