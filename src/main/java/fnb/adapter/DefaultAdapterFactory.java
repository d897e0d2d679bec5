package fnb.adapter;

import android.app.Activity;

import za.co.selvevo.connect.ghana.entity.Template;

/**
 * The list screen's rows: the template's data records, each with its icon and texts.
 */
public class DefaultAdapterFactory implements AdapterFactory {

    @Override
    public ConversationAdapter create(Activity activity, Template template) {
        return new ConversationAdapter(activity, template);
    }
}
