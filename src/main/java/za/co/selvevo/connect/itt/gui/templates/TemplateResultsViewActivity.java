/*
 * Results screen that shows the template's instruction and content HTML in two web views next to
 * an icon. onCreate looks up and themes the views. onResume loads the texts and the icon each time
 * the screen returns. The icon id is stored as the image view's tag, so onImageUpdated can set the
 * bitmap when an image with that id arrives later.
 */
package za.co.selvevo.connect.itt.gui.templates;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import fnb.data.BitmapLoader;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.gui.ZoneActivity;
import za.co.selvevo.connect.itt.gui.widget.webview.WebView;
import za.co.selvevo.connect.itt.util.HtmlUtils;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateResultsViewActivity extends ZoneActivity {
	
	private static final String TAG = TemplateResultsViewActivity.class.getSimpleName();
	
	private WebView instructionView, contentView;
	private ImageView iconView;
	private int layoutId = R.layout.zone_template_results_view;
	
	public TemplateResultsViewActivity() {
		// Do nothing
	}

	/**
	 * Only code that constructs the activity directly, such as a subclass constructor, uses this
	 * override; the system uses the no-argument constructor.
	 */
	public TemplateResultsViewActivity(int layoutId) {
		this.layoutId = layoutId;
	}
	
	@Override
	protected void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Do nothing
	}
	
	@Override
	protected final int getLayoutId() {
		return layoutId;
	}
	
	@Override
	protected final boolean hasToolbar() {
		return false;
	}
	
	@Override
	protected final ZoneActivity getZoneActivity() {
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instructionView = (WebView) findViewById(R.id.instruction);
		contentView = (WebView) findViewById(R.id.content);
        iconView = (ImageView) findViewById(R.id.icon);

		// Only the content view loses its horizontal scrollbar; the instruction view keeps it.
		contentView.setHorizontalScrollBarEnabled(false);

		StringUtils.applyTheme(instructionView);
		StringUtils.applyTheme(contentView);
		StringUtils.applyTheme(findViewById(R.id.parent));
	}

	@Override
	public final void onImageUpdated(String uid) {
		super.onImageUpdated(uid);
		if (iconView != null) {
			// The tag is unset before the first onResume, so updates that arrive earlier are
			// ignored.
			if (uid.equals(iconView.getTag(R.string.ICON))) {
				Bitmap bitmap =
						((FNBApp) this.getApplication()).bitmapLoader
								.getBitmap(uid, this);
				if (bitmap != null) {
					iconView.setImageBitmap(bitmap);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (template != null) {
			BitmapLoader loader = ((FNBApp) this.getApplicationContext()).bitmapLoader;
			String instructionText = template.getValue("instruction", "text", "");
			String contentText = template.getValue("content", "text", "");
			// A missing "iconid" passes an empty id to the loader, and the view keeps its layout
			// image if no bitmap is found.
			String iconId = template.getValue("content", "iconid", "");
			Bitmap bitmap = loader.getBitmap(iconId, this);

			HtmlUtils.loadHtml(instructionView, instructionText);
			HtmlUtils.loadHtml(contentView, contentText);

			if (bitmap != null) {
				iconView.setImageBitmap(bitmap);
			}
			// The tag is set even when a bitmap was found, so a later update for the same id sets
			// the image again.
			iconView.setTag(R.string.ICON, iconId);
		}
	}
}
