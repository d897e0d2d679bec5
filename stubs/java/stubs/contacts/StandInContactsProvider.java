// Stand-in for the phone's contacts provider (the host's, under ContactsContract's authority), which
// is not here under Robolectric: a run registers it and gives it the contacts the phone holds.
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds phone numbers of contacts, and answers a query of the phones (Phone.CONTENT_URI) with a row
 * per number in the order they were added, with the columns asked for: _id, contact_id,
 * display_name, data1 (the number), data2 (its type), data3 (its label). Selection and sort order
 * are not read. Register it with Robolectric.setupContentProvider(StandInContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public final class StandInContactsProvider extends ContentProvider {

    private final List<Object[]> phones = new ArrayList<Object[]>();
    private final List<String> names = new ArrayList<String>();

    /**
     * A number of the contact with the name (a name added before is the same contact).
     */
    public synchronized void addPhone(String name, String number, int type) {
        if (!names.contains(name)) {
            names.add(name);
        }
        phones.add(new Object[] {phones.size() + 1, names.indexOf(name) + 1, name, number, type, null});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
            return null;
        }
        final List<String> columns = Arrays.asList(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL);
        final MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] phone : phones) {
            final Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = phone[columns.indexOf(projection[i])];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
