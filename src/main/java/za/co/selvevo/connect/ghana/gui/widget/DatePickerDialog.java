package za.co.selvevo.connect.ghana.gui.widget;

import android.app.Activity;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * The platform's date dialog for a form's date: it opens on the selected date (today when none)
 * and offers only the days between the earliest and latest dates given (epoch milliseconds; null
 * for no bound).
 */
public final class DatePickerDialog implements android.app.DatePickerDialog.OnDateSetListener {

    private final android.app.DatePickerDialog dialog;
    private final DateSetListener listener;
    private final Activity activity;

    public DatePickerDialog(Activity activity, Long selected, Long min, Long max, DateSetListener listener) {
        this.activity = activity;
        this.listener = listener;
        Calendar date = Calendar.getInstance();
        if (selected != null) {
            date.setTimeInMillis(selected);
        }
        dialog = new android.app.DatePickerDialog(activity, this, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        if (min != null) {
            dialog.getDatePicker().setMinDate(min);
        }
        if (max != null) {
            dialog.getDatePicker().setMaxDate(max);
        }
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        listener.onDateSet(activity, day, month, year);
    }
}
