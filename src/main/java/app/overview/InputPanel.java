package app.overview;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.AdapterView;

import fnb.adapter.DataSpinnerAdapter;
import fnb.listitem.RowModel;
import fnb.listitem.RowModelBuilder;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.controls.NoDefaultSpinner;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * This class implements the input panel
 *
 */
public class InputPanel extends BasePanel  {

    Activity activity;
    private static final String TAG = InputPanel.class.getSimpleName();

    private ViewGroup panelView;
    boolean ignoreSelection = false;
    boolean userEdited = false;

    private EditText inputField; // The numeric input control
    String selectedValue; // The value of the edit
    String selectedKey; // The key selected in the drop-down

    private String hint;
    private String label;
    private String textColour;

    private DataReference dataReference;
    private Template.TemplateElement templateElement;

    private String initialValue;

    private DataSpinnerAdapter adapter;
    // This is the xmltag that belongs to the drop-down
    XmlTag dropDownTag;
    // This is the xmltag that belongs to the numeric
    XmlTag numericTag;

    // Hides the keyboard and submits the numeric field's request
    static void hideKeyboardAndSubmit(InputPanel panel, InputMethodManager manager, TextView view) {
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        panel.submitRequest(panel.numericTag);
        panel.userEdited = true;
    }

    /**
     * Sends the request described by the given tag.
     */
    static void sendRequest(InputPanel panel, XmlTag xmlTag) {
        panel.submitRequest(xmlTag);
    }

    private void selectInitialItem(NoDefaultSpinner spinner){
        //If initial value defined, set it so the page loads the dropdown with the correct selection
        if (!StringUtils.isEmpty(this.initialValue)) {
            // Position -1 means the key is not in the loaded data, and then the selection is left
            // unchanged.
            int position = adapter.indexOf(this.initialValue);
            if (position != -1) {
                // The flag is raised before the selection is changed in code, and clearIgnoreSelection
                // clears it again.
                ignoreSelection = true;
                spinner.setSelection(position);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends only the values set so far. The drop-down and numeric tags must be set before their
     * values are non-empty, because their "key" attributes name the parameters.
     */
    private void submitRequest (XmlTag xmlTag) {
        // Clear old request values
        formFields.clear();

        // Parse form data and fill variables
        // Add the value of the drop down in the key value pairs, if selected
        if (!TextUtils.isEmpty(this.selectedKey)) {
            formFields.put(this.dropDownTag.getAttribute("key"), this.selectedKey);
        }

        // Add the value of the edit field in the list, if entered
        if (!TextUtils.isEmpty (this.selectedValue)) {
            formFields.put(this.numericTag.getAttribute("key"), this.selectedValue);
        }
        // The tag's parent and dynamicrequesttype go out with the request name "formcontrol".
        String parent = xmlTag.getAttribute("parent");
        String requestType = xmlTag.getAttribute("dynamicrequesttype");
        submitForm(this.activity, "formcontrol", requestType, parent);
    }

    /**
     * Clears ignoreSelection and always returns false.
     */
    static boolean clearIgnoreSelection(InputPanel panel) {
        panel.ignoreSelection = false;
        return false;
    }

    @Override
    public View createView(final Activity activity, ViewGroup parent, final XmlTag item) {
        this.activity = activity;

        // Create this view
        this.panelView = (ViewGroup) LayoutInflater.from(this.activity)
                .inflate(R.layout.overview_panel_two_input, parent, false);

        // Add the click action, if available
        setupAction(this.activity, item, this.panelView);

        // Fill data
        String colour1 = item.getAttribute("colour1");
        String colour2 = item.getAttribute("colour2");

        TextView label1 = (TextView) this.panelView.findViewById(R.id.label1);
        TextView label2 = (TextView) this.panelView.findViewById(R.id.label2);
        TextView amount1 = (TextView) this.panelView.findViewById(R.id.value1);
        TextView amount2 = (TextView) this.panelView.findViewById(R.id.value2);

        label1.setText (item.getAttribute("label1"));
        amount1.setText (item.getAttribute("value1"));
        label2.setText (item.getAttribute("label2"));
        amount2.setText (item.getAttribute("value2"));
        // Colours are applied only when given, and must be strings Color.parseColor accepts.
        if (!TextUtils.isEmpty (colour1)) {
            int color= Color.parseColor(colour1);
            label1.setTextColor (color);
            amount1.setTextColor (color);
        }
        if (!TextUtils.isEmpty (colour2)) {
            int color= Color.parseColor(colour2);
            label2.setTextColor (color);
            amount2.setTextColor (color);
        }

        // Now add all form elements
        TextView label;
        EditText input;

        for (XmlTag tag: item.getChildren("formcontrol")) {
            String type = tag.getAttribute("type");
            // Each formcontrol needs a type, because switching on a null String throws
            // NullPointerException. Types other than the two below are ignored.
            switch (type) {
                case "DROP_DOWN": {
                    // Drop-down: set the label and the data adapter
                    label = (TextView) this.panelView.findViewById(R.id.input_label_2);
                    NoDefaultSpinner control = (NoDefaultSpinner) this.panelView.findViewById(R.id.input_2);
                    // Set the spinner's label width to zero
                    control.setLabelWidth(0);
                    label.setText(tag.getAttribute("label"));

                    //Set up adapter on the control
                    this.dropDownTag = tag;

                    String rowType = tag.getAttribute("rowtype");
                    this.hint = StringUtils.nullToEmpty(tag.getAttribute("hint"));
                    this.label = StringUtils.nullToEmpty(tag.getAttribute("label"));
                    this.textColour = StringUtils.nullToEmpty(tag.getAttribute("textcolour"));
                    this.initialValue = StringUtils.nullToEmpty(tag.getAttribute("value"));
                    this.dataReference = DataReference.fromAttributes(tag.getAttributes());

                    String left = tag.getAttribute("left");
                    String right = tag.getAttribute("right");
                    String iconid = tag.getAttribute("iconid");
                    String sortfield = tag.getAttribute("sortfield");
                    // Missing left, right or iconid attributes are formatted as the text "null".
                    this.templateElement = Template.TemplateElement.fromXml(String.format (
                        "<rowmodelmap left='%s' right='%s' iconid='%s' />",
                            left,
                            right,
                            iconid));

                    //Create the adapter for the drop-down data
                    this.adapter = new DataSpinnerAdapter(activity, RowModelBuilder.build(rowType, this.templateElement), this.dataReference, sortfield, this.textColour);
                    this.adapter.hint = this.hint;

                    //Handle the event when user selects a value from the list
                    control.setOnItemSelectedListener(new DropDownSelectionListener(this));

                    //Set the adapter values on the control
                    adapter.reload();
                    control.setAdapter(adapter, hint, this.label);

                    //Apply the initial value
                    selectInitialItem(control);

                    break;
                }
                case "NUMERIC_TEXTBOX": {
                    this.numericTag = tag;

                    String maxSize = tag.getAttribute("length");
                    String text = tag.getAttribute("hint");

                    input = (EditText) this.panelView.findViewById(R.id.input_1);
                    label = (TextView) this.panelView.findViewById(R.id.input_label_1);
                    label.setText(tag.getAttribute("label"));
                    this.inputField = input;
                    this.inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The watcher is attached before the initial text is set, so setting that text
                    // below also reaches it.
                    this.inputField.addTextChangedListener(new InputTextWatcher(this));

                    //Set a keyboard listener
                    this.inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    this.inputField.setHint(text);
                    if (this.inputField != null) {
                        this.inputField.setOnEditorActionListener(new InputEditorActionListener(this));
                    }
                    // Apply the initial value, if any
                    String value = tag.getAttribute("value");
                    if (!StringUtils.isEmpty(value)) {
                        // A value given in the tag counts as entered by the user.
                        this.userEdited = true;
                        input.setText(value);
                    }

                    //Add restriction on input field (if defined)
                    if (!TextUtils.isEmpty (maxSize)) {
                        InputFilter[] filters = new InputFilter[1];
                        int maxLength = Integer.parseInt(maxSize);
                        filters[0] = new InputFilter.LengthFilter(maxLength);
                        input.setFilters(filters);
                    }

                    break;
                }

            }

        }

        return this.panelView;
    }

    /**
     * createView must have run first, since panelView is read here.
     */
    @Override
    protected void onDataChanged(String types[], String parents[]) {

        // Call super class
        super.onDataChanged(types, parents);

        //Find any matches to refresh
        NoDefaultSpinner control = (NoDefaultSpinner) this.panelView.findViewById(R.id.input_2);
        if (types == null || control == null) { return; }
        if (parents == null || this.adapter == null) { return; }

        // Compare each type to the drop-down's row type
        String parent;
        String type;

        for (int i = 0; i < types.length; i++) {

            type = types[i];

            // When parents is shorter than types, the missing parent is taken as "" and
            // matches only an empty parent.
            if (parents.length > i) {
                parent = parents[i];
            } else {
                parent = "";
            }

            // If the type and the parent match
            if (parent != null && type != null
                && type.equals(this.dropDownTag.getAttribute("rowtype"))
                && parent.equals(this.dataReference.parent)) {
                // A change counts only when both the type and the parent match this
                // panel's drop-down data reference.
                if (this.adapter!=null) {

                    //Populate the adapter with latest data
                    adapter.reload();
                    control.setAdapter(adapter, this.hint, this.label);

                    //Apply the last selected item
                    if (StringUtils.isNotEmpty(this.selectedKey)) {
                        int position = this.adapter.indexOf(this.selectedKey);
                        if (position!=-1) {
                            control.setSelection(position);
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        //If not selected, and initial value defined, set it so the page loads with that value
                        selectInitialItem(control);
                    }
                }
                // Stops at the first match, so repeated names reload the data only once.
                return;
            }
        }
    }

    /**
     * A row the user picks is the key sent with the drop down's request; a selection made in code
     * (ignoreSelection) sends nothing.
     */
    static final class DropDownSelectionListener implements AdapterView.OnItemSelectedListener {
        private final InputPanel panel;

        DropDownSelectionListener(InputPanel panel) {
            this.panel = panel;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (panel.ignoreSelection) {
                InputPanel.clearIgnoreSelection(panel);
                return;
            }
            panel.selectedKey = ((RowModel) parent.getItemAtPosition(position)).getData().getValue("value");
            InputPanel.sendRequest(panel, panel.dropDownTag);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Done on the keyboard sends the numeric field's request.
     */
    static final class InputEditorActionListener implements TextView.OnEditorActionListener {
        private final InputPanel panel;

        InputEditorActionListener(InputPanel panel) {
            this.panel = panel;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, android.view.KeyEvent event) {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            InputPanel.hideKeyboardAndSubmit(panel, (InputMethodManager) panel.activity.getSystemService(Activity.INPUT_METHOD_SERVICE), view);
            return true;
        }
    }

    /**
     * The numeric field's text is the value sent with its request.
     */
    static final class InputTextWatcher implements android.text.TextWatcher {
        private final InputPanel panel;

        InputTextWatcher(InputPanel panel) {
            this.panel = panel;
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable text) {
            panel.selectedValue = text.toString();
        }
    }
}
