/*
 * Options list screen that gives TemplateListViewActivity the plain options layout, or one the
 * caller chooses, with a new TemplateListAdapter, and turns off the menu.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import fnb.template.TemplateListAdapter;
import za.co.selvevo.connect.ghana.R;

public class TemplateOptionsViewPlainActivity extends TemplateListViewActivity
{
    private static final String TAG = TemplateOptionsViewPlainActivity.class.getSimpleName();

    public TemplateOptionsViewPlainActivity()
    {
        super(R.layout.zone_template_options_view_plain, new TemplateListAdapter());
    }
    
    /**
     * Keeps a new adapter and the menu setting while swapping only the layout.
     */
    public TemplateOptionsViewPlainActivity(int layoutId)
    {
        super(layoutId, new TemplateListAdapter());
    }

    @Override
    protected final boolean hasMenu()
    {
        return false;
    }
}
