/*
 * Supplies the date control's spinner with a single row that shows the control's current text,
 * colour and label. The control binds a fresh adapter whenever its text changes, so getView always
 * reads the latest values.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fnb.listitem.TextRowModel;

import za.co.selvevo.connect.ghana.R;

final class DatePickerAdapter extends BaseAdapter {
    final DatePickerControl control;
    final LayoutInflater inflater;

    DatePickerAdapter(DatePickerControl control, LayoutInflater inflater) {
        this.control = control;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // Only one row ever exists, so getView ignores position.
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
        TextRowModel rowModel = new TextRowModel(control.displayText,
                control.textColour);

        convertView = rowModel.getView(inflater, parent, convertView);

        final TextView labelView = (TextView) convertView.findViewById(R.id.label);
        // A labelWidth of -1 means no width came from the parent, so the label keeps its layout
        // width.
        if (control.labelWidth != -1) labelView.setWidth(control.labelWidth);
        labelView.setText(control.label);

        return convertView;
    }
}
