/*
 * Base for overview panels, each of which turns one XmlTag node into an inflated view through
 * createView. Subclasses call the static helpers to apply the shared node attributes (height,
 * colour, alpha), to fill two labels and to wire a navigate-on-tap action. If an icon bitmap is
 * not yet available, its ImageView is parked in imageViews under the icon id, and refreshImages
 * fills it once the icon handler can supply the bitmap. formFields is filled by subclasses and
 * sent as one batch by submitForm.
 */
package app.overview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.MultiValueMap;
import za.co.selvevo.connect.ghana.util.StringUtils;

public abstract class BasePanel {
	private static final String TAG = BasePanel.class.getSimpleName();

	/**
	 * Maps an icon id to every image view still waiting for that icon. createView adds entries;
	 * refreshImages reads them but does not remove them.
	 */
	protected MultiValueMap<String, ImageView> imageViews = new MultiValueMap<String, ImageView>();

	/**
	 * Maps a form field name to its value. submitForm sends each entry as one Form.
	 */
	protected Map<String, String> formFields = new HashMap<String, String>();

	protected static void applyCommonAttributes(final Activity host, final XmlTag node, final ViewGroup v) {
		// height attribute
		String heightStr = node.getAttribute("height");
		// A missing, empty or "auto" height keeps the layout's own height, and so does a
		// non-numeric value. Otherwise the number is taken as dp and scaled by StringUtils.dpToPx.
		// Subclasses inflate v with a root, which gives it the layout params written here.
		if (heightStr != null && heightStr.length() > 0 && !heightStr.equals("auto")) {
			try {
				final int height = Integer.parseInt(heightStr);
				final int scaledHeight = StringUtils.dpToPx(host, height);
				v.getLayoutParams().height = scaledHeight;
			} catch (final NumberFormatException e) {
				// do nothing
			}
		}

		// background colour attribute
		String colourStr = node.getAttribute("color");
		if (colourStr != null && colourStr.length() > 0) {
			// Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name. Any other text throws
			// IllegalArgumentException, which is not caught here.
			final int colour = Color.parseColor(colourStr);
			v.setBackgroundColor(colour);
		}

		// background alpha attribute (HC+ only)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// colourStr is reused here to hold the alpha text.
			colourStr = node.getAttribute("alpha");
			if (colourStr != null && colourStr.length() > 0) {
				float alpha = 0.0F;
				try {
					alpha = StringUtils.parseFloat(colourStr);
				} catch (final Throwable t) {
					// do nothing
				}
				// A parse failure leaves alpha at 0, and an alpha of exactly 0 is also skipped, so
				// neither case changes the view's alpha.
				if (alpha != 0.0F) {
					v.setAlpha(alpha);
				}
			}
		}
	}

	/**
	 * An empty or missing label is set to GONE so it takes no space. The id, uiid and parent
	 * attributes go onto labelLayoutView under resource-id keys.
	 */
	protected static void bindLabels(final XmlTag item, final TextView label1, final TextView label2, final View labelLayoutView) {
		// fill text fields
		String label1Text = item.getAttribute("label1");
		if (label1Text != null && label1Text.length() > 0) {
			label1.setText(label1Text);
			label1.setVisibility(View.VISIBLE);
		} else {
			label1.setVisibility(View.GONE);
		}

		String label2Text = item.getAttribute("label2");
		if (label2Text != null && label2Text.length() > 0) {
			label2.setText(label2Text);
			label2.setVisibility(View.VISIBLE);
		} else {
			label2.setVisibility(View.GONE);
		}

		// Set the tag, keys and values
		labelLayoutView.setTag(R.string.ID, item.getAttribute("id"));
		labelLayoutView.setTag(R.string.UIID, item.getAttribute("uiid"));
		labelLayoutView.setTag(R.string.PARENT, item.getAttribute("parent"));
	}

	public abstract View createView(Activity host, ViewGroup root, XmlTag node);

	/**
	 * Update any image views created of an image when the image becomes
	 * available.
	 */
	public final void refreshImages(final Activity host, final String imageId) {
		if (imageId == null) {
			return;
		}

		// These views were registered by subclasses when getBitmap returned null during
		// createView.
		final List<ImageView> waitingViews = imageViews.getAll(imageId);

		if (waitingViews != null) {
			for (final ImageView v : waitingViews) {
				if (v != null) {
					final FNBZone app = (FNBZone) host.getApplication();

					// If the bitmap is still null, that view is left unchanged and stays in
					// imageViews, so a later call for the same id can try again.
					final Bitmap bitmap = app.getIconHandler().getBitmap(imageId, host);
					if (bitmap != null) {
						v.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Submit the current form fields
	 */
	protected final void submitForm(final Activity host, final String id, final String uiid, final String parent) {
		final FNBZone app = (FNBZone) host.getApplication();

		// The array is sized to the map. Entries go in HashMap iteration order, which is not
		// fixed, and an empty map sends an empty array.
		final Form forms[] = new Form[formFields.size()];
		int count = 0;
		for (final Map.Entry<String, String> entry : formFields.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			forms[count++] = new Form(key, value);
		}

		app.submitForms(uiid, new Key(id), new Parent(parent), forms);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onDataChanged(final String types[], final String parents[]) {

	}

	/**
	 * A panel whose node names a uiid opens that template (under the node's parent) when tapped.
	 */
	protected static void setupAction(final Activity host, final XmlTag node, final View view) {
		// Nothing is wired when uiid is empty, so such a panel has no click action. The view tags
		// carry id, uiid and parent for the host's onClick to read. The host must be a
		// ZoneActivity, or the cast fails when the view is tapped.
		if (!StringUtils.isEmpty(node.getAttribute("uiid"))) {
			view.setTag(R.string.ID, node.getAttribute("id"));
			view.setTag(R.string.TYPE, "NAVIGATE");
			view.setTag(R.string.UIID, node.getAttribute("uiid"));
			view.setTag(R.string.PARENT, node.getAttribute("parent"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clicked) {
					((ZoneActivity) host).onClick(clicked);
				}
			});
		}
	}
}
