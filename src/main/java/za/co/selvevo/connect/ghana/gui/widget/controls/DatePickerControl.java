/*
 * Turns a DATE_PICKER template element into a form row that shows a date and opens a date dialog
 * when touched. createView parses the value, mindate and maxdate attributes as epoch-millisecond
 * strings and passes them to the dialog. It also attaches a touch listener and binds a one-row
 * DatePickerAdapter that reads displayText, label and textColour from this control. When a date is
 * chosen, the dialog calls onDateSet, which formats the date, rebinds the adapter to redraw the
 * row and stores the key and millis on the view's tags. createView must run before onDateSet or
 * clearSpacing, because it sets the view and context fields they use; most other FormControl hooks
 * do nothing.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.DatePickerDialog;
import za.co.selvevo.connect.ghana.gui.widget.DateSetListener;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class DatePickerControl extends FormControl implements DateSetListener {
    private static final String TAG = DatePickerControl.class.getSimpleName();
    DatePickerDialog pickerDialog;
    /**
     * Stays -1 unless the parent carries a LABEL_WIDTH tag and this control has a non-empty label.
     */
    int labelWidth = -1;
    String label;
    String displayText;
    String textColour;
    /**
     * These hold the raw template attributes; value, mindate and maxdate are only used if they
     * parse as long millisecond timestamps.
     */
    private String value;
    private String minDate;
    private String maxDate;
    private String format;
    private Context context;
    private View view;

    private DatePickerControl(Template.TemplateElement modelData) {
        super(modelData, false, false);
        displayText = StringUtils.nullToEmpty(modelData.getAttribute("hint"));
        label = StringUtils.nullToEmpty(modelData.getAttribute("label"));
        value = modelData.getAttribute("value");
        minDate = modelData.getAttribute("mindate");
        maxDate = modelData.getAttribute("maxdate");
        format = modelData.getAttribute("format");
        textColour = modelData.getAttribute("textcolour");
    }

    public static DatePickerControl create(Template.TemplateElement modelMap) {
        // Returns null for a null element or any other type; the type attribute must be present,
        // because equals is called on it.
        return modelMap != null && modelMap.getAttribute("type").equals("DATE_PICKER") ? new DatePickerControl(modelMap) : null;
    }

    private void bindSpinner(NoDefaultSpinner spinnerStub, LayoutInflater layoutInflater) {
        // A new adapter is built each time, so its row picks up the current displayText.
        final DatePickerAdapter adapter = new DatePickerAdapter(this, layoutInflater);
        spinnerStub.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    void showPickerDialog() {
        // Does nothing before createView has built the dialog, or while the dialog is already
        // open.
        if (pickerDialog != null && !pickerDialog.isShowing()) {
            pickerDialog.show();
        }
    }

    @Override
    public View createView(Activity activity, ViewGroup parent, LayoutInflater layoutInflater) {
        this.context = activity;
        this.view = layoutInflater.inflate(R.layout.control_datepicker, parent, false);
        final NoDefaultSpinner spinnerStub = (NoDefaultSpinner) view.findViewById(R.id.spinner_stub);
        Long selectedDate = null;
        Long minDateMillis = null;
        Long maxDateMillis = null;

        // The parent's label width is applied only when this control has a label to size.
        Integer width = (Integer) parent.getTag(R.string.LABEL_WIDTH);
        if (width != null && !StringUtils.isEmpty(label)) {
            labelWidth = width;
        }

        // For example, with the default zone set to UTC, the value "86400000" shows as
        // "1970-01-02". The tags are set only when parsing succeeds, and the VALUE tag here is the
        // Long itself.
        if (!StringUtils.isEmpty(value)) {
            try {
                selectedDate = Long.parseLong(value);
                Date date = new Date(selectedDate);
                displayText = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                view.setTag(R.string.KEY, key);
                view.setTag(R.string.VALUE, selectedDate);
            } catch (NumberFormatException e) {
                // not a timestamp; no date is preselected
            }
        }

        if (!StringUtils.isEmpty(minDate)) {
            try {
                minDateMillis = Long.parseLong(minDate);
            } catch (NumberFormatException e) {
                // not a timestamp; no lower bound
            }
        }

        if (!StringUtils.isEmpty(maxDate)) {
            try {
                maxDateMillis = Long.parseLong(maxDate);
            } catch (NumberFormatException e) {
                // not a timestamp; no upper bound
            }
        }

        // Any bound that is absent or cannot be parsed is passed as null.
        pickerDialog = new DatePickerDialog(activity, selectedDate, minDateMillis, maxDateMillis, this);

        spinnerStub.setOnTouchListener(new DatePickerTouchListener(this, activity));

        bindSpinner(spinnerStub, layoutInflater);

        return view;
    }

    @Override
    public void setValue(View view, String value) {
    }

    @Override
    public boolean requiresValue() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void setDisplayingControl(View view, FormControl displayingControl) {
    }

    @Override
    public void clearSpacing(View view) {
        // Acts on the view built by createView, not on the parameter, and expects its layout
        // params to be MarginLayoutParams.
        this.view.setPadding(0, 0, 0, 0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        this.view.setLayoutParams(params);
    }

    @Override
    public void applyPrimaryFilter(DataRecord data, View view) {
    }

    @Override
    public void applySecondaryFilter(DataRecord data, View view) {
    }

    @Override
    public void updateFromData(DataRecord data, View view) {
    }

    @Override
    public void bindValuePair(DataRecord valueRecord, DataRecord changeRecord, View view) {
    }

    @Override
    public void setDefaultValue(View view, String defaultValue) {
    }

    @Override
    public void refreshData(View view, String keys[], String values[]) {
    }

    @Override
    public void onDateSet(Context context, int day, int month, int year) {
        // Calendar months start at 0, so day 5, month 2, year 2020 is 5 March 2020. The hour and
        // minute fields keep the current time taken from getInstance.
        final Calendar cal = Calendar.getInstance();
        cal.set(year, month,day);
        Date date = cal.getTime();
        long epochMillis = date.getTime();
        if (!StringUtils.isEmpty(format)){
            // For example, the pattern "dd/MM/yyyy" gives "05/03/2020" for that date.
            displayText = new SimpleDateFormat(format).format(date);
        } else {
            // Without a template format, the device's date format pattern is used; the cast
            // requires the platform to return a SimpleDateFormat.
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
            String formatStr = sdf.toLocalizedPattern();
            displayText = new SimpleDateFormat(formatStr).format(date);
        }

        NoDefaultSpinner spinnerStub = (NoDefaultSpinner) view.findViewById(R.id.spinner_stub);
        // Rebinding is what redraws the row with the new displayText.
        bindSpinner(spinnerStub, LayoutInflater.from(context));

        view.setTag(R.string.KEY, key);
        // Unlike createView, this stores the millis as a decimal string.
        view.setTag(R.string.VALUE, String.valueOf(epochMillis));
    }


    // a touch on the date row opens the date dialog
    static final class DatePickerTouchListener implements View.OnTouchListener {
        private final DatePickerControl control;

        DatePickerTouchListener(DatePickerControl control, Activity activity) {
            this.control = control;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the finger lifting opens the dialog. Returning true consumes every touch event,
            // so the spinner never opens its own list.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                control.showPickerDialog();
            }
            return true;
        }
    }
}
