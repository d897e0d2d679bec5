package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fnb.listitem.TextRowModel;

import za.co.selvevo.connect.ghana.R;

/**
 * Has exactly one row, built from the owning control's current displayText, colour and label.
 * There are no backing items, so getItem returns null.
 */
final class DatePickerAdapter extends BaseAdapter {
    final DatePickerControl parent;
    final LayoutInflater inflater;

    DatePickerAdapter(DatePickerControl parent, LayoutInflater inflater) {
        this.parent = parent;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextRowModel rowModel = new TextRowModel(this.parent.displayText,
                this.parent.textColour);

        convertView = rowModel.getView(inflater, parent, convertView);

        final TextView labelView = (TextView) convertView.findViewById(R.id.label);
        // -1 means the parent gave no label width, so the layout's own width is kept.
        if (this.parent.labelWidth != -1) labelView.setWidth(this.parent.labelWidth);
        labelView.setText(this.parent.label);

        return convertView;
    }
}
