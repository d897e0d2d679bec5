package fnb.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;

/**
 * A row of a list of data records: the record's "left" and "right" fields (named by the row
 * model element) side by side.
 */
public class RowModel {

    public final String type;
    private final TemplateElement model;
    private final DataRecord data;

    public RowModel(String type, TemplateElement model, DataRecord data) {
        this.type = type;
        this.model = model;
        this.data = data;
    }

    public DataRecord getData() {
        return data;
    }

    /**
     * The same row model for another record.
     */
    public RowModel withData(DataRecord record) {
        return new RowModel(type, model, record);
    }

    protected String getText() {
        String left = data.getValue(model.getAttribute("left"));
        String right = data.getValue(model.getAttribute("right"));
        return (left == null ? "" : left) + (right == null ? "" : "  " + right);
    }

    public View getView(LayoutInflater inflater, ViewGroup parent, View convertView) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.control_row, parent, false);
        ((TextView) row.findViewById(R.id.text)).setText(getText());
        return row;
    }
}
