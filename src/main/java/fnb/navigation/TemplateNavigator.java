package fnb.navigation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fnb.cache.TemplateCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.PageButton;

/**
 * Applies a screen's template to the screen's frame: the taskbar's buttons from the template's
 * left and right buttons, and the drawer's tabs. A button or tab carries the view tags (TYPE,
 * UIID, PARENT, ID) that ZoneActivity.onClick reads.
 */
public class TemplateNavigator {

    private TemplateCache templates;

    public void init(TemplateCache templates) {
        this.templates = templates;
    }

    public void dispatch(ZoneActivity activity, Template template) {
        showButton(activity, (Button) activity.findViewById(R.id.taskbar_left), template.getLeftButton());
        showButton(activity, (Button) activity.findViewById(R.id.taskbar_right), template.getRightButton());
    }

    /**
     * A button with its text and icon; no page button hides it and clears its type.
     */
    private static void showButton(ZoneActivity activity, Button button, PageButton pageButton) {
        if (button == null) {
            return;
        }
        if (pageButton == null) {
            button.setTag(R.string.TYPE, null);
            button.setVisibility(View.INVISIBLE);
            return;
        }
        button.setTag(R.string.TYPE, pageButton.type);
        button.setTag(R.string.UIID, pageButton.uiId);
        button.setTag(R.string.PARENT, pageButton.parent);
        button.setText(pageButton.text);
        button.setEnabled(pageButton.enabled);
        final Bitmap icon = ((FNBZone) activity.getApplication()).getIconHandler().getBitmap(pageButton.iconId, activity);
        button.setCompoundDrawablesWithIntrinsicBounds(icon == null ? null : new BitmapDrawable(activity.getResources(), icon), null, null, null);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The link's level (the round trip of its last ping): the templates here show nothing of it.
     */
    public void dispatchForResult(ZoneActivity activity, Template template, int level) {
    }

    /**
     * The device's location: the templates here show nothing of it.
     */
    public void dispatchWithLocation(ZoneActivity activity, Template template, Location location) {
    }

    /**
     * An icon arrived: the taskbar's buttons show it if it is theirs.
     */
    public void handleAction(ZoneActivity activity, String iconId) {
        final Template template = activity.template;
        if (template != null && iconId != null && (isIconOf(template.getLeftButton(), iconId) || isIconOf(template.getRightButton(), iconId))) {
            dispatch(activity, template);
        }
    }

    private static boolean isIconOf(PageButton button, String iconId) {
        return button != null && iconId.equals(button.iconId);
    }

    /**
     * The drawer lists the tabs, each a button that opens its template as a TAB click.
     */
    public void attachDrawer(final ZoneActivity activity) {
        final ViewGroup drawer = (ViewGroup) activity.findViewById(R.id.drawer_tabs);
        drawer.removeAllViews();
        for (Template.TemplateElement tab : templates.getTabs()) {
            final Button button = new Button(activity);
            button.setText(tab.getAttribute("text"));
            button.setTag(R.string.ID, tab.getAttribute("id"));
            button.setTag(R.string.TYPE, "TAB");
            button.setTag(R.string.UIID, tab.getAttribute("uiid"));
            button.setTag(R.string.PARENT, tab.getAttribute("parent"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onClick(view);
                }
            });
            drawer.addView(button);
        }
    }
}
