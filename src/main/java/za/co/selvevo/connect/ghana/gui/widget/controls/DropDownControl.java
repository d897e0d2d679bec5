/*
 * Turns a DROP_DOWN template element into a spinner whose rows a DataSpinnerAdapter loads from the
 * element's data reference. When enabled is "false", a text-only layout replaces the spinner. A
 * selection passes from the spinner through DropDownSelectionListener to handleItemSelected, which
 * writes key, value and parent tags. The listener then reports the change to the form, unless
 * ignoreSelection marks the selection as made by code, and may request a dynamic update.
 * refreshData reloads the rows when another field's change matches this control's row type and
 * parent. The filter methods set keyMatches and valueMatches, which together decide isVisible.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import fnb.adapter.DataSpinnerAdapter;
import fnb.event.FieldChangeEvent;
import fnb.listitem.RowModel;
import fnb.listitem.RowModelBuilder;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class DropDownControl extends FormControl {
    private static final String TAG = DropDownControl.class.getSimpleName();
    private final String rowType;
    private final String displayField;
    private final String hint;
    private final String label;
    private final DataReference dataReference;
    private final Template.TemplateElement rowModel;
    private final String sortField;
    private final String textColour;
    final String parent;
    final String dynamicRequestType;
    /**
     * isVisible requires both flags to be true; the filter and bind methods reset them to true
     * before testing.
     */
    public boolean keyMatches = true;
    public boolean valueMatches = true;
    /**
     * Raised just before a selection made by code, and cleared by the listener after the next
     * onItemSelected.
     */
    boolean ignoreSelection = false;
    private String enabled;
    private String value;
    private DataSpinnerAdapter spinnerAdapter;

    /**
     * Package-visible. When it is non-empty, refreshData reselects it instead of value.
     */
    String initialValue;

    private DropDownControl(Template.TemplateElement modelData) {
        super(modelData, false, false);
        rowType = modelData.getAttribute("rowtype");
        displayField = modelData.getAttribute("displayfield");
        parent = modelData.getAttribute("parent");
        dynamicRequestType = modelData.getAttribute("dynamicrequesttype");
        hint = StringUtils.nullToEmpty(modelData.getAttribute("hint"));
        label = StringUtils.nullToEmpty(modelData.getAttribute("label"));
        enabled = modelData.getAttribute("enabled");
        dataReference = DataReference.fromTemplateElement(modelData);
        value = modelData.getAttribute("value");
        // The row layout's left, right and iconid attributes are copied into a small XML element;
        // String.format writes a missing attribute as the text "null".
        rowModel = Template.TemplateElement.fromXml(String.format("<rowmodelmap left='%s' right='%s' iconid='%s' />", modelData.getAttribute("left"), modelData.getAttribute("right"), modelData.getAttribute("iconid")));
        sortField = modelData.getAttribute("sortfield");
        textColour = StringUtils.nullToEmpty(modelData.getAttribute("textcolour"));
    }

    public static DropDownControl create(Template.TemplateElement modelMap) {
        // Returns null for a null element or any other type; the type attribute must be present,
        // because equals is called on it.
        return modelMap != null && modelMap.getAttribute("type").equals("DROP_DOWN") ? new DropDownControl(modelMap) : null;
    }

    private void updateVisibility(View view, LinearLayout layout, TextView label, TextView disabledText) {
        final NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.dropdown);

        if (spinner != null && layout != null) {

            // Only the word "false", in any letter case, disables the control; null or any other
            // text shows the spinner.
            if (!TextUtils.isEmpty(enabled) && "false".equalsIgnoreCase(enabled)) {
                layout.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                label.setText(this.label);
                disabledText.setText(this.hint);
            } else {
                layout.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            }

        }
    }

    private void selectValue(NoDefaultSpinner spinner){
        if (!StringUtils.isEmpty(value)) {
            // indexOf gives -1 for a value that is not among the loaded rows, and then the current
            // selection is left as it is.
            int position = spinnerAdapter.indexOf(value);
            if (position != -1){
                // The flag stops the listener from reporting this selection as a change made by
                // the user.
                ignoreSelection = true;
                spinner.setSelection(position);
                spinnerAdapter.notifyDataSetChanged();
            }
        }
    }

    // stores the chosen row's value on the spinner and on its container
    void handleItemSelected(AdapterView<?> adapterView, int position, NoDefaultSpinner spinner) {
        // Items from the adapter must be RowModel instances; a row without data leaves the tags
        // unchanged.
        DataRecord data = ((RowModel) adapterView.getItemAtPosition(position)).getData();
        if (data != null) {
            spinner.setTag(R.string.KEY, key);
            spinner.setTag(R.string.VALUE, data.getValue("value"));
            spinner.setTag(R.string.PARENT, parent);
            ((View) spinner.getParent()).setTag(R.string.KEY, key);
            ((View) spinner.getParent()).setTag(R.string.VALUE, data.getValue("value"));
            ((View) spinner.getParent()).setTag(R.string.PARENT, parent);
        }
    }

    @Override
    public View createView(Activity activity, ViewGroup parent, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.control_dropdown, parent, false);
        NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.dropdown);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.dropdown_disabled);
        TextView disabledLabel = (TextView) layout.findViewById(R.id.disabled_label);
        TextView disabledText = (TextView) layout.findViewById(R.id.disabled_text);
        // The layout must contain both the spinner and the disabled panel, since the panel's
        // children are looked up without a null check.
        updateVisibility(view, layout, disabledLabel, disabledText);
        view.setTag(R.string.KEY, key);
        spinner.setTag(R.string.KEY, key);

        // The adapter builds each row from rowType and the left, right and iconid model, sorts by
        // sortField and colours with textColour.
        DataSpinnerAdapter adapter = new DataSpinnerAdapter(activity, RowModelBuilder.build(rowType, rowModel), dataReference, sortField, textColour);
        adapter.hint = hint;
        adapter.label = label;
        // The parent's label width is applied only when FormControl enables it and this control
        // has a label.
        if (this.labelWidthEnabled) {
            Integer width = (Integer) parent.getTag(R.string.LABEL_WIDTH);
            if (width != null && !StringUtils.isEmpty(label)) {
                disabledLabel.setWidth(width);
                spinner.setLabelWidth(width);
                adapter.labelWidth = width;
            }
        }
        // The listener is attached before the adapter, so later selections pass through
        // handleItemSelected.
        spinner.setOnItemSelectedListener(new DropDownSelectionListener(this, spinner));

        // Rows are loaded before the spinner gets the adapter, so the spinner starts with data.
        adapter.reload();
        spinner.setAdapter(adapter, hint, label);
        // selectValue reads spinnerAdapter, so it must be assigned first.
        spinnerAdapter = adapter;

        selectValue(spinner);

        return view;
    }

    /**
     * Reloads only when some keys[i]/values[i] pair equals this control's row type and
     * dataReference parent, and stops at the first match. A non-empty initialValue takes priority over value when
     * reselecting. Its setSelection does not raise ignoreSelection.
     */
    @Override
    public void refreshData(View view, String[] keys, String[] values) {
        NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.dropdown);
        if (keys != null && spinner!=null && values!=null ) {
            for (int i = 0; i < keys.length; i++) {
                final String optionKey = keys[i];
                String optionValue = "";
                // When values is shorter than keys, the missing entries count as "". For example,
                // with keys ["A","B"] and values ["x"], index 1 gets "".
                if (values.length > i) optionValue = values[i];
                // A null parent in dataReference never matches, because a non-null optionValue is
                // never equal to null.
                if (optionValue!=null && optionKey!=null && optionKey.equals(rowType) && optionValue.equals(dataReference.parent)) {
                    if (spinnerAdapter != null) {
                        spinnerAdapter.reload();
                        // Setting the adapter again shows the reloaded rows together with the hint
                        // and label.
                        spinner.setAdapter(spinnerAdapter, hint, label);
                        if (StringUtils.isNotEmpty(initialValue)) {
                            int position = spinnerAdapter.indexOf(initialValue);
                            if (position != -1) {
                                spinner.setSelection(position);
                                spinnerAdapter.notifyDataSetChanged();
                            }
                        } else {
                            selectValue(spinner);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void setValue(View view, String value) {
        NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.dropdown);
        if (value!=null && spinner!=null && spinnerAdapter!=null) {
            // The chosen value goes only to the adapter; this control's value field is left
            // unchanged.
            spinnerAdapter.setSelectedValue(value);
        }
    }

    @Override
    public boolean requiresValue() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return keyMatches && valueMatches;
    }

    @Override
    public void setDisplayingControl(View view, FormControl displayingControl) {
    }

    @Override
    public void clearSpacing(View view) {
        // Unlike the date control, this clears the view that is passed in.
        view.setPadding(0, 0, 0, 0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        view.setLayoutParams(params);
    }

    @Override
    public void applyPrimaryFilter(DataRecord data, View view) {
        // For example, with entityField "country" and entityValue "GH", a record whose country is
        // "ZA" sets keyMatches to false, so isVisible returns false. If either setting is empty,
        // the filter always passes.
        keyMatches = true;
        if (!StringUtils.isEmpty(entityField) && !StringUtils.isEmpty(entityValue)) {
            if (!entityValue.equals(data.getValue(entityField))) {
                keyMatches = false;
            }
        }
    }

    @Override
    public void applySecondaryFilter(DataRecord data, View view) {
        // Works like the primary filter, but uses the secondary field and value.
        valueMatches = true;
        if (!StringUtils.isEmpty(secondaryField) && !StringUtils.isEmpty(secondaryValue)) {
            if (!secondaryValue.equals(data.getValue(secondaryField))) {
                valueMatches = false;
            }
        }
    }

    @Override
    public void updateFromData(DataRecord data, View view) {
        // Both fields are overwritten even with null: a null enabled shows the spinner, and a null
        // value makes selectValue do nothing.
        enabled = data.getValue("enabled");
        value = data.getValue("value");

        if (view != null) {
            NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.dropdown);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.dropdown_disabled);
            TextView disabledLabel = (TextView) layout.findViewById(R.id.disabled_label);
            TextView disabledText = (TextView) layout.findViewById(R.id.disabled_text);
            updateVisibility(view, layout, disabledLabel, disabledText);

            selectValue(spinner);
        }
    }

    @Override
    public void bindValuePair(DataRecord valueRecord, DataRecord changeRecord, View view) {
        // A null record leaves its flag true, so that side of the filter passes.
        keyMatches = true;
        valueMatches = true;

        if (valueRecord != null) {
            if (!StringUtils.isEmpty(entityField) && !StringUtils.isEmpty(entityValue)) {
                if (!entityValue.equals(valueRecord.getValue(entityField))) {
                    keyMatches = false;
                }
            }
        }
        if (changeRecord != null) {
            if (!StringUtils.isEmpty(secondaryField) && !StringUtils.isEmpty(secondaryValue)) {
                if (!secondaryValue.equals(changeRecord.getValue(secondaryField))) {
                    valueMatches = false;
                }
            }
        }
    }

    @Override
    public void setDefaultValue(View view, String defaultValue) {
        NoDefaultSpinner spinner = (NoDefaultSpinner) view.findViewById(R.id.dropdown);
        if (spinner != null) {
            // The default also goes to the adapter when the spinner holds a DataSpinnerAdapter.
            SpinnerAdapter adapter = spinner.getAdapter();
            if (adapter instanceof DataSpinnerAdapter) {
                ((DataSpinnerAdapter) adapter).setDefaultValue(defaultValue);
            }
        }
        // Only a blank value is replaced, so a value from the template or from data takes priority
        // over the default.
        if (StringUtils.isBlank(value)) {
            value = defaultValue;
        }
    }

    // a picked row is stored on the tags; a pick by the user (not by code) is reported to the form
    static final class DropDownSelectionListener implements AdapterView.OnItemSelectedListener {
        private final DropDownControl control;
        private final NoDefaultSpinner spinner;

        DropDownSelectionListener(DropDownControl control, NoDefaultSpinner spinner) {
            this.control = control;
            this.spinner = spinner;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The tags are written first, so the VALUE tag read next holds the newly chosen value.
            control.handleItemSelected(adapterView, position, spinner);
            if (!control.ignoreSelection && control.listener != null) {
                control.listener.onFieldChanged(new FieldChangeEvent(control.fieldName, (String) spinner.getTag(R.string.VALUE), control.key));
                // A dynamic update is requested only when autoSubmit is on and a request type is
                // configured.
                if (control.autoSubmit && StringUtils.isNotEmpty(control.dynamicRequestType)) {
                    control.listener.requestDynamicUpdate("formcontrol", control.parent, control.dynamicRequestType);
                }
            }
            // The flag is cleared after every event, so each raise suppresses only one report.
            control.ignoreSelection = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
