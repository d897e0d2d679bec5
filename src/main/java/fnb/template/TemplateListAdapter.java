package fnb.template;

import android.app.Activity;

import app.listitem.ConversationItem;
import app.listitem.ListItemText;
import fnb.adapter.AdapterFactory;
import fnb.adapter.ConversationAdapter;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;

/**
 * The rows of an options list: the template's data records as text rows, each opening the
 * template its record names (uiid); the list has no top margin.
 */
public class TemplateListAdapter implements AdapterFactory {

    @Override
    public ConversationAdapter create(Activity activity, final Template template) {
        return new ConversationAdapter(activity, template) {
            @Override
            protected ConversationItem createItem(DataRecord record) {
                return new ListItemText(record, record.getValue("uiid"), template.getOptionsAction(), reference);
            }

            @Override
            public boolean hidesTopMargin() {
                return true;
            }
        };
    }
}
