/*
 * Builds the doors overview panel: it inflates the layout, applies the common node attributes,
 * shows the icon, heading and text, and makes the whole panel a tap target. If the icon bitmap is
 * missing, the ImageView is registered in imageViews so BasePanel.refreshImages can set it later.
 * A tap sends the node's id, uiid and parent to the host, which must be a
 * TemplateOverviewViewActivity.
 */
package app.overview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateOverviewViewActivity;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

public final class DoorsPanel extends BasePanel {
    @Override
    public final View createView(Activity host, ViewGroup root, XmlTag node) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(host).inflate(R.layout.overview_panel_doors,
                root, false);

        applyCommonAttributes(host, node, v);

        final ImageView image = (ImageView) v.findViewById(R.id.image);

        final String iconid = node.getAttribute("iconid");
        if (iconid != null && iconid.length() > 0) {
            final FNBZone app = (FNBZone) host.getApplication();

            final Bitmap bitmap = app.getIconHandler().getBitmap(iconid, host);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                // set later in refreshImages once the image is available

                imageViews.put(iconid, image);
            }
        }

        TextView heading = (TextView) v.findViewById(R.id.heading);
        String text = node.getAttribute("heading");

        // A null heading or text leaves whatever the layout already defines.
        if (text != null) {
            heading.setText(text);
        }

        TextView body = (TextView) v.findViewById(R.id.text);
        text = node.getAttribute("text");

        if (text != null) {
            body.setText(text);
        }

        // The listener reads id, uiid and parent from the node at tap time, not when the view is
        // built.
        DoorClickListener door = new DoorClickListener(this);
        door.activity = host;
        door.tag = node;
        v.setOnClickListener(door);

        return v;
    }

    /**
     * A tap on the panel opens the template its node names (uiid, under parent).
     */
    static final class DoorClickListener implements View.OnClickListener {
        Activity activity;
        XmlTag tag;

        DoorClickListener(DoorsPanel panel) {
        }

        @Override
        public void onClick(View view) {
            ((TemplateOverviewViewActivity) activity).onClick(tag.getAttribute("id"), tag.getAttribute("uiid"), tag.getAttribute("parent"));
        }
    }
}
