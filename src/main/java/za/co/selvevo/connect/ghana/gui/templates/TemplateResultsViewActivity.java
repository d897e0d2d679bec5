/*
 * Shows a template's result screen, with an instruction and a content block in two web views and
 * an icon below them. onCreate binds and configures the views, and onResume fills them from the
 * inherited template on each return to the screen. handleAction later fills in the icon if its
 * bitmap was not cached when onResume ran, matching the arriving icon id against the one onResume
 * stored in the view's tag.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.webview.WebView;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class TemplateResultsViewActivity extends ZoneActivity {
	private static final String TAG = TemplateResultsViewActivity.class.getSimpleName();

	private int layoutResId;

	private WebView instructionView;
	private WebView contentView;

	private ImageView iconView;

	/**
	 * The default constructor uses the standard results layout. The int constructor lets a
	 * subclass supply another layout, which must still contain the instruction, content and icon
	 * ids that onCreate looks up.
	 */
	public TemplateResultsViewActivity() {
		this(R.layout.zone_template_results_view);
	}

	public TemplateResultsViewActivity(final int layoutId) {
		super();
		layoutResId = layoutId;
	}

	@Override
	public final void handleAction(final String iconId) {
		super.handleAction(iconId);

		// iconView stays null until onCreate has run. Only the icon id that onResume stored in the
		// tag triggers a redraw, so any other arriving icon is ignored.
		if (iconView != null) {
			if (iconId.equals(iconView.getTag(R.string.ICON))) {
				final Bitmap bitmap = ((FNBZone) getApplication()).getIconHandler().getBitmap(iconId, this);
				if (bitmap != null) {
					iconView.setImageBitmap(bitmap);
				}
			}
		}
	}

	@Override
	protected final int getLayoutId() {
		return layoutResId;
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
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instructionView = (WebView) findViewById(R.id.instruction);
		contentView = (WebView) findViewById(R.id.content);
		iconView = (ImageView) findViewById(R.id.icon);

		contentView.setHorizontalScrollBarEnabled(false);

		StringUtils.configureWebView(instructionView);
		StringUtils.configureWebView(contentView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a template the views keep whatever content they already had.
		if (template != null) {
			final ImageCache imageCache = ((FNBZone) getApplicationContext()).getIconHandler();
			// Each lookup passes an empty default, so a template without a content block loads
			// empty pages and asks the cache for an empty icon id.
			String instruction = template.getValueOr("instruction", "text", "");
			String content = template.getValueOr("content", "text", "");
			String contentIconId = template.getValueOr("content", "iconid", "");

			Bitmap bmp = imageCache.getBitmap(contentIconId, this);

			WebViewUtils.loadContent(instructionView, instruction);

			WebViewUtils.loadContent(contentView, content);

			if (bmp != null) {
				iconView.setImageBitmap(bmp);
			}

			// The tag is set even when the bitmap was already cached; if getBitmap returned null,
			// handleAction uses this tag to set the image once the icon arrives.
			iconView.setTag(R.string.ICON, contentIconId);
		}
	}
}
