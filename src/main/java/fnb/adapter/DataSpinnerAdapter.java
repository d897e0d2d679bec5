/*
 * Builds the rows of a drop down from the app's data records of the row model's type. Nothing
 * shows until reload is called: it takes the records from the data handler and keeps those the
 * reference's selector picks. It wraps each kept record through model.withData, sorts the rows by
 * the sort field when one is given, and tells observers. getView lets each row model make its own
 * view, then writes the public label, and the label width if one is set, into that view's label.
 * indexOf maps a record's "value" back to its position.
 */
package fnb.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import fnb.listitem.RowModel;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * A drop down's rows: the data records of the row model's type that the reference's selector
 * picks (selectorfield equal to selectorvalue; all when none is given), sorted by the sort field,
 * each shown with the label in front. A row's value is the record's "value".
 */
public class DataSpinnerAdapter extends BaseAdapter {

    public String hint;
    public String label;
    /**
     * -1 means no width was set; the label keeps the width its layout gives it.
     */
    public int labelWidth = -1;
    private final Activity activity;
    private final RowModel model;
    private final DataReference reference;
    private final String sortField;
    private final List<RowModel> rows = new ArrayList<RowModel>();
    private String selectedValue;

    public DataSpinnerAdapter(Activity activity, RowModel model, DataReference reference, String sortField, String colour) {
        this.activity = activity;
        this.model = model;
        this.reference = reference;
        this.sortField = sortField;
    }

    /**
     * Reads the rows again from the data records.
     */
    public void reload() {
        rows.clear();
        for (DataRecord record : ((FNBZone) activity.getApplication()).getDataHandler().getRecords(model.type)) {
            // A record passes when no selector is set, or when its selector field equals the
            // criterion; a null criterion compares as the empty text.
            if (StringUtils.isEmpty(reference.selector) || StringUtils.nullToEmpty(reference.criterion).equals(record.getValue(reference.selector))) {
                rows.add(model.withData(record));
            }
        }
        if (!StringUtils.isEmpty(sortField)) {
            Collections.sort(rows, new Comparator<RowModel>() {
                @Override
                public int compare(RowModel a, RowModel b) {
                    // String.compareTo orders the texts by character codes, so "10" sorts before
                    // "9" and "B" before "a"; a record lacking the field reads as "" and sorts
                    // first. Collections.sort is stable, so rows with equal keys keep the data
                    // handler's order.
                    return a.getData().getValue(sortField, "").compareTo(b.getData().getValue(sortField, ""));
                }
            });
        }
        notifyDataSetChanged();
    }

    /**
     * The position of the row with the value, or -1.
     */
    public int indexOf(String value) {
        for (int i = 0; i < rows.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null value finds the first row
            // whose record gives null for "value".
            if (TextUtils.equals(value, rows.get(i).getData().getValue("value"))) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedValue(String value) {
        selectedValue = value;
    }

    public void setDefaultValue(String value) {
        // Only fills in when nothing was chosen yet. If setSelectedValue ran first, its value
        // stays; if this ran first, a later setSelectedValue replaces it.
        if (selectedValue == null) {
            selectedValue = value;
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row model makes or reuses the view, and the label is written again on every call.
        // That is needed because a reused convertView may still show another row's text.
        View row = rows.get(position).getView(activity.getLayoutInflater(), parent, convertView);
        TextView labelView = (TextView) row.findViewById(R.id.label);
        labelView.setText(label);
        if (labelWidth != -1) {
            labelView.setWidth(labelWidth);
        }
        return row;
    }
}
