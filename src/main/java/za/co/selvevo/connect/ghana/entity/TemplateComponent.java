package za.co.selvevo.connect.ghana.entity;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * An item of a news screen made from one template element: its view, which carries the element's
 * id and type (ID, TYPE) on the view that is tapped, and the template it opens (uiid, parent).
 * Its icon (iconid) shows once the icon is on the device.
 */
public abstract class TemplateComponent {

    protected final Template.TemplateElement element;

    protected TemplateComponent(final Template.TemplateElement element) {
        this.element = element;
    }

    public abstract View createView(LayoutInflater inflater, ImageCache iconHandler);

    protected final String get(final String attribute) {
        return StringUtils.nullToEmpty(element.getAttribute(attribute));
    }

    /**
     * Marks the tapped view with the element's id and type.
     */
    protected final void tag(final View tapped) {
        tapped.setTag(R.string.ID, get("id"));
        tapped.setTag(R.string.TYPE, get("type"));
    }

    /**
     * Shows the icon in the item's icon view (R.id.icon) when it is on the device.
     */
    protected final void showIcon(final View view, final ImageCache iconHandler) {
        final Bitmap bitmap = iconHandler.getBitmap(get("iconid"), view.getContext());
        if (bitmap != null) {
            ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(bitmap);
        }
    }

    /**
     * An icon that arrived is shown if it is this item's.
     */
    public void updateView(final View view, final String iconId, final ImageCache iconHandler) {
        if (!StringUtils.isEmpty(iconId) && iconId.equals(get("iconid"))) {
            showIcon(view, iconHandler);
        }
    }

    public String getUiId() {
        return get("uiid");
    }

    public String getParent() {
        return get("parent");
    }
}
