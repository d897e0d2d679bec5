/*
 * Builds a panel that shows one icon image, applying the common node attributes first. If the icon
 * handler has no bitmap for the iconid yet, the ImageView is registered in imageViews so
 * BasePanel.refreshImages can set it later. With no iconid, the image keeps the layout's default.
 */
package app.overview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

public final class ImagePanel extends BasePanel {
	@Override
	public final View createView(final Activity host, final ViewGroup root, final XmlTag node) {
		final ViewGroup v = (ViewGroup) LayoutInflater.from(host).inflate(R.layout.overview_panel_image, root, false);
        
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
        
		return v;
	}
}
