package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;
import fnb.cache.ImageCache;

/**
 * Welcome screen with instructions and a "more" button that navigates to the configured
 * moreinfoaction target.
 */
public class TemplateLinkingWelcomeViewActivity extends ZoneActivity {

	@SuppressWarnings("unused")
	private static final String TAG = TemplateLinkingWelcomeViewActivity.class.getSimpleName();
	private ImageView moreIcon;

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_linking_welcome_view;
	}

	@Override
	protected final boolean hasDrawer() {
		return true;
	}

	@Override
	protected final boolean hasMenu() {
		return false;
	}

	@Override
	protected final ZoneActivity getRootActivity() {
		return this;
	}

	@Override
	protected final void handleAction(final String iconId) {
		super.handleAction(iconId);
		ImageCache imageCache = ((FNBZone) getApplicationContext()).getIconHandler();
		// check if the loaded icon belongs to the more button
		if (null != moreIcon) {
			// Only an icon whose id matches the ICON tag set in onCreate replaces the button
			// image. Other loaded icons are ignored.
			String imageId = (String) moreIcon.getTag(R.string.ICON);
			if (null != imageId && imageId.equals(iconId)) {
				Bitmap bitmap = imageCache.getBitmap(imageId, this);
				// show the bitmap on the view
				if (null != bitmap) {
					moreIcon.setImageBitmap(bitmap);
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without config moreIcon stays null, so handleAction has nothing to update.
		if (template != null) {
			WebView instructionView = (WebView) findViewById(R.id.instruction);
			String moreInfoActionUiid = template.getValueOr("moreinfoaction", "uiid", "");
			String moreInfoActionParent = template.getValueOr("moreinfoaction", "parent", "");
			String instructionText = template.getValueOr("instruction", "text", "");
			// load the icons
			ImageCache ic = ((FNBZone) getApplicationContext()).getIconHandler();
			// This defaults to "link_gfx". When the cache has no bitmap yet, the bundled drawable
			// shows until handleAction swaps it in.
			String imageId = template.getValueOr("image", "id", "link_gfx");
			Bitmap image = ic.getBitmap(imageId, this);
			moreIcon = (ImageView) findViewById(R.id.more);

			StringUtils.configureWebView(instructionView);
			// show the text fields
			WebViewUtils.loadContent(instructionView, instructionText);
			// configure the more button
			moreIcon.setTag(R.string.TYPE, "NAVIGATE");
			moreIcon.setTag(R.string.UIID, moreInfoActionUiid);
			moreIcon.setTag(R.string.PARENT, moreInfoActionParent);
			// handleAction matches loaded icons against this tag, so it must be set.
			moreIcon.setTag(R.string.ICON, imageId);

			if (null == image) {
				moreIcon.setImageResource(R.drawable.link_gfx);
			} else {
				moreIcon.setImageBitmap(image);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
