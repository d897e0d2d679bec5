/*
 * A list row with fixed text. It reuses RowModel's view inflation and text setting by overriding
 * getText, and adds an optional text colour.
 */
package fnb.listitem;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;

/**
 * A row that shows one text, in the given colour when there is one.
 */
public class TextRowModel extends RowModel {

    private final String text;
    private final String colour;

    public TextRowModel(String text, String colour) {
        // No type, model or record is stored, because the base getText that reads them is
        // overridden here.
        super(null, null, null);
        this.text = text;
        this.colour = colour;
    }

    @Override
    protected String getText() {
        return text;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent, View convertView) {
        View row = super.getView(inflater, parent, convertView);
        // Color.parseColor accepts strings such as #RRGGBB and throws on unknown ones; an empty
        // colour keeps whatever colour the inflated or reused view already has.
        if (!TextUtils.isEmpty(colour)) {
            ((TextView) row.findViewById(R.id.text)).setTextColor(Color.parseColor(colour));
        }
        return row;
    }
}
