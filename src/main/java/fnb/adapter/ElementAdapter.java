/*
 * Lists, for a wheel, the data records of the reference's type. Nothing shows until load is
 * called. It fetches the records and sorts them by the sort field. It keeps those the Selector
 * accepts, wrapping each as a ListItem, and notes the position of the record whose id is
 * selectedId. It then notifies observers and passes that position to the SelectListener. getView
 * inflates or reuses a wheel_item view, fills its top, middle and bottom texts from the named
 * fields, and takes its icon from the icon handler.
 */
package fnb.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import fnb.item.ListItem;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * A wheel's items: the data records of the reference's type that the selector picks, sorted by
 * the sort field, each shown with its icon and top, middle and bottom texts. Its name is the key
 * its selection is sent under.
 */
public class ElementAdapter extends BaseAdapter {

    /**
     * Picks the records a wheel lists.
     */
    public interface Selector {
        boolean select(DataRecord record);
    }

    /**
     * Told the position of the record the template selects ("selectedid") when the items load.
     */
    public interface SelectListener {
        void onSelected(int position);
    }

    public final String name;
    private final Activity activity;
    public final Selector selector;
    private final DataReference reference;
    /**
     * Each field name is read from every record; a record lacking the field shows "" for it.
     */
    private final String selectedId, sortField, iconField, topTextField, middleTextField, bottomTextField;
    private final List<ListItem> items = new ArrayList<ListItem>();
    private SelectListener selectListener;

    public ElementAdapter(String name, Activity activity, Template template, Selector selector, DataReference reference, String dataId,
                          String selectedId, String sortField, String iconField, String topTextField, String middleTextField,
                          String bottomTextField) {
        this.name = name;
        this.activity = activity;
        this.selector = selector;
        this.reference = reference;
        this.selectedId = selectedId;
        this.sortField = sortField;
        this.iconField = iconField;
        this.topTextField = topTextField;
        this.middleTextField = middleTextField;
        this.bottomTextField = bottomTextField;
    }

    /**
     * Has to be set before load to hear the selected position, since load is the only caller.
     */
    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Reads the items from the data records.
     */
    public void load() {
        items.clear();
        // Stays -1 when no kept record has selectedId, or when selectedId is null; the listener is
        // then not called.
        int selected = -1;
        List<DataRecord> records = ((FNBZone) activity.getApplication()).getDataHandler().getRecords(reference.recordType);
        // The sort runs before the Selector filters, so item positions follow the sorted order.
        if (!StringUtils.isEmpty(sortField)) {
            Collections.sort(records, new Comparator<DataRecord>() {
                @Override
                public int compare(DataRecord a, DataRecord b) {
                    return a.getValue(sortField, "").compareTo(b.getValue(sortField, ""));
                }
            });
        }
        for (DataRecord record : records) {
            if (selector.select(record)) {
                // items.size() taken before the add is the index this item is about to get; with
                // two items already kept it is 2. If several records share the id, the last one
                // wins.
                if (selectedId != null && selectedId.equals(record.getValue("id"))) {
                    selected = items.size();
                }
                items.add(new ListItem(record));
            }
        }
        // Observers hear of the new items before the listener gets the position, so the position
        // falls inside the count they know.
        notifyDataSetChanged();
        if (selected != -1 && selectListener != null) {
            selectListener.onSelected(selected);
        }
    }

    public int getItemsCount() {
        return items.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        // A position outside the items gives null rather than an exception.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused convertView is written over in full (three texts and the icon), so nothing is
        // left from the row it last showed.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.wheel_item, parent, false);
        DataRecord record = items.get(position).getRecord();
        ((TextView) view.findViewById(R.id.top)).setText(record.getValue(topTextField, ""));
        ((TextView) view.findViewById(R.id.middle)).setText(record.getValue(middleTextField, ""));
        ((TextView) view.findViewById(R.id.bottom)).setText(record.getValue(bottomTextField, ""));
        // The icon is looked up by the text in the icon field, or by "" when the record lacks that
        // field.
        Bitmap icon = ((FNBZone) activity.getApplication()).getIconHandler().getBitmap(record.getValue(iconField, ""), activity);
        ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(icon);
        return view;
    }
}
