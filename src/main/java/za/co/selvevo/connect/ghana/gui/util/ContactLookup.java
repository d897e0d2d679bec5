package za.co.selvevo.connect.ghana.gui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The phone's numbers for the dialer: those it called last (the phone's call log) and those of the
 * contact a number belongs to (the phone's contacts).
 */
public class ContactLookup {

    /**
     * Hears the number chosen to call.
     */
    public interface Callback {
        void onNumberChosen(String number);
    }

    /**
     * The numbers the phone called, the latest first, each once; none without a call log.
     */
    public static List<String> getNumbers(Context context) {
        final List<String> numbers = new ArrayList<String>();
        final Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls.NUMBER}, CallLog.Calls.TYPE + " = ?",
                new String[] {String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!numbers.contains(cursor.getString(0))) {
                    numbers.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        return numbers;
    }

    /**
     * Calls back with the number, or, when it is one of a contact's several numbers, with the one
     * of them the user picks.
     */
    public static void chooseNumber(Activity activity, String number, final Callback callback) {
        final Map<String, List<String>> byContact = new LinkedHashMap<String, List<String>>();
        String contact = null;
        final Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.CONTACT_ID, Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!byContact.containsKey(cursor.getString(0))) {
                    byContact.put(cursor.getString(0), new ArrayList<String>());
                }
                byContact.get(cursor.getString(0)).add(cursor.getString(1));
                if (StringUtils.cleanNumber(cursor.getString(1)).equals(StringUtils.cleanNumber(number))) {
                    contact = cursor.getString(0);
                }
            }
            cursor.close();
        }
        if (contact == null || byContact.get(contact).size() < 2) {
            callback.onNumberChosen(number);
            return;
        }
        final String[] numbers = byContact.get(contact).toArray(new String[0]);
        new AlertDialog.Builder(activity).setItems(numbers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onNumberChosen(numbers[which]);
            }
        }).show();
    }
}
