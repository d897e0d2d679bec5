package fnb.adapter;

import android.app.Activity;

import za.co.selvevo.connect.ghana.entity.Template;

/**
 * Makes the adapter that gives a list screen its rows.
 */
public interface AdapterFactory {

    ConversationAdapter create(Activity activity, Template template);
}
