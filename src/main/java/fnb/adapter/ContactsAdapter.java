package fnb.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.helpers.AttributesImpl;

import app.listitem.ConversationItem;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The contacts screen's rows: the phone's contacts whose numbers hold the digits of the filter,
 * each with its name and first number. A row calls (its uiid is the template's call action) and its
 * chevron opens the contact (the template's default action); both hold the contact's numbers, entry
 * x as "number##label" under the tag key NUMBER_TAGS + x. After each filter the screen hears whether
 * a contact matched (CT_FOUND_MATCH) or none did (CT_NO_MATCH).
 */
public class ContactsAdapter extends ConversationAdapter implements FilterAdapter {

    /**
     * The tag key of a row's first number; the contacts screen reads entry x under
     * 2131230903 + x + 76898. A tag key needs only an application package byte (0x7f), so these
     * values stand for no resource.
     */
    public static final int NUMBER_TAGS = 2131230903 + 76898;

    private List<DataRecord> contacts;

    public ContactsAdapter(Activity activity, Template template) {
        super(activity, template);
    }

    @Override
    protected List<DataRecord> loadRecords() {
        return contacts == null ? new ArrayList<DataRecord>() : contacts;
    }

    /**
     * Reads the matching contacts where it is called, then shows them on the screen's thread.
     */
    @Override
    public void setFilter(String filter) {
        final List<DataRecord> found = findContacts(StringUtils.cleanNumber(filter));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contacts = found;
                applyFilters(new String[] {type});
                activity.sendBroadcast(new Event(found.isEmpty() ? BroadcastActions.CT_NO_MATCH : BroadcastActions.CT_FOUND_MATCH));
            }
        });
    }

    private List<DataRecord> findContacts(String digits) {
        final Map<String, DataRecord> byId = new LinkedHashMap<String, DataRecord>();
        final Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DataRecord contact = byId.get(cursor.getString(0));
                if (contact == null) {
                    final AttributesImpl attributes = new AttributesImpl();
                    attributes.addAttribute("", "id", "id", "CDATA", cursor.getString(0));
                    attributes.addAttribute("", "name", "name", "CDATA", cursor.getString(1));
                    attributes.addAttribute("", "number", "number", "CDATA", cursor.getString(2));
                    contact = new DataRecord("contact", attributes, 0);
                    byId.put(contact.id, contact);
                }
                final int entry = Integer.parseInt(contact.getValue("total", "0"));
                contact.setValue("n" + entry, cursor.getString(2) + "##"
                        + Phone.getTypeLabel(activity.getResources(), cursor.getInt(3), cursor.getString(4)));
                contact.setValue("total", String.valueOf(entry + 1));
                if (StringUtils.cleanNumber(cursor.getString(2)).contains(digits)) {
                    contact.setValue("match", "true");
                }
            }
            cursor.close();
        }
        final List<DataRecord> found = new ArrayList<DataRecord>();
        for (DataRecord contact : byId.values()) {
            if (contact.getValue("match") != null) {
                found.add(contact);
            }
        }
        return found;
    }

    @Override
    protected ConversationItem createItem(DataRecord record) {
        return new ContactItem(record, template.getValueOr("callaction", "uiid", ""), template.getDefaultAction());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        final View view = getItem(position).createView(LayoutInflater.from(activity), parentView, convertView);
        getItem(position).applyBackground(view);
        return view;
    }

    /*
     * a contact's row: its name and first number
     */
    static final class ContactItem extends ConversationItem {
        private final String callAction;
        private final String openAction;

        ContactItem(DataRecord contact, String callAction, String openAction) {
            super(contact);
            this.callAction = callAction;
            this.openAction = openAction;
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup parent, View convertView) {
            final View view = convertView != null ? convertView : inflater.inflate(R.layout.template_contact_item, parent, false);
            ((TextView) view.findViewById(R.id.left)).setText(actionData.getValue("name"));
            ((TextView) view.findViewById(R.id.right)).setText(actionData.getValue("number"));
            view.setTag(R.string.UIID, callAction);
            view.setTag(R.string.NUMBER, actionData.getValue("number"));
            final View chevron = view.findViewById(R.id.chevron);
            chevron.setTag(R.string.UIID, openAction);
            for (View tagged : new View[] {view, chevron}) {
                tagged.setTag(R.string.ID, actionData.id);
                tagged.setTag(R.string.TOTALNUMBERS, actionData.getValue("total"));
                for (int x = 0; x < Integer.parseInt(actionData.getValue("total")); x++) {
                    tagged.setTag(NUMBER_TAGS + x, actionData.getValue("n" + x));
                }
            }
            return view;
        }

        @Override
        public void applyBackground(View view) {
            view.setBackgroundResource(style.backgroundResId);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }
}
