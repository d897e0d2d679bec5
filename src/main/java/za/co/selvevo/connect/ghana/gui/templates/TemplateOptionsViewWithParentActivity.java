/*
 * Options list screen that gives TemplateListViewWithParentActivity its options layout, or one the
 * caller chooses, with a new TemplateListAdapter.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import fnb.template.TemplateListAdapter;
import za.co.selvevo.connect.ghana.R;

public class TemplateOptionsViewWithParentActivity extends TemplateListViewWithParentActivity
{
    private static final String TAG = TemplateOptionsViewWithParentActivity.class.getSimpleName();

    public TemplateOptionsViewWithParentActivity()
    {
        super(R.layout.zone_template_options_view_with_parent, new TemplateListAdapter());
    }

    /**
     * Swaps only the layout; the adapter is still a new TemplateListAdapter.
     */
    public TemplateOptionsViewWithParentActivity(int layoutId)
    {
        super(layoutId, new TemplateListAdapter());
    }
}
