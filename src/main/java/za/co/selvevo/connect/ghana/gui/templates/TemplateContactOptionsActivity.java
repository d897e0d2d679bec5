/*
 * Contact options screen using its own layout: a tapped list item navigates with the id, type,
 * uiid and parent stored in its view tags, and any other click goes to the parent class.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.view.View;

import za.co.selvevo.connect.ghana.R;

public class TemplateContactOptionsActivity extends TemplateOptionsViewWithParentActivity
{
    private static final String TAG = TemplateContactOptionsActivity.class.getSimpleName();

    public TemplateContactOptionsActivity()
    {
        super(R.layout.zone_template_contacts_options);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.listitem:
                // Each tag is cast to String, so list items must carry String values under these
                // resource keys.
                String id = (String) v.getTag(R.string.ID);
                String type = (String) v.getTag(R.string.TYPE);
                String uiid = (String) v.getTag(R.string.UIID);
                String parent = (String) v.getTag(R.string.PARENT);

                navigate(id,
                           type,
                           uiid,
                           parent);

                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
