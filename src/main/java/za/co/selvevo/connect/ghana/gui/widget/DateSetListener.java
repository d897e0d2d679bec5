package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;

/**
 * Told the date picked in a {@link DatePickerDialog}; the month counts from 0 (January).
 */
public interface DateSetListener {

    void onDateSet(Context context, int day, int month, int year);
}
