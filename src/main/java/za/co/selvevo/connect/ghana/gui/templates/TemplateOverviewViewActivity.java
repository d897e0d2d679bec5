/*
 * Builds a screen from the template: a swipeable pager of overview panels and, below it, a row of
 * icon buttons and folders. populateViews builds both from the template's "overviews" and
 * "buttoncarousel" elements. It runs at creation when a template is present and again when the
 * permission result for request code 7 arrives. Carousel icons that are not cached yet are parked
 * in iconViews, and handleAction fills them in once their id arrives, or else updates the pager
 * background or panels. onListUpdated passes data updates to the adapter together with the page
 * now on screen.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import app.overview.BasePanel;
import app.overview.FolderDialog;
import app.overview.OverviewPagerAdapter;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.OverviewPageChangeListener;
import za.co.selvevo.connect.ghana.gui.widget.PageIndicator;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.MultiValueMap;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateOverviewViewActivity extends ZoneActivity {
	
	private static final String TAG = TemplateOverviewViewActivity.class.getSimpleName();
	
	private OverviewPagerAdapter pagerAdapter = null;

	/**
	 * Image views still waiting for their bitmap, keyed by icon id. handleAction fills them in
	 * when that id arrives, and onDestroy clears them.
	 */
	MultiValueMap<String, ImageView> iconViews = new MultiValueMap<String, ImageView>();

	// Shows the buttons of an icon folder in a dialog
	static void showFolderDialog(TemplateOverviewViewActivity activity, XmlTag tag) {
		String text = tag.getAttribute("text");
		List<XmlTag> buttonTags = tag.getChildren("iconbutton");
		new FolderDialog(activity, text, buttonTags, activity.iconViews).show();
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 7 is handled, and it rebuilds the views whatever grantResults holds.
		switch (requestCode) {
			case 7:
				populateViews();
				break;
			default:
				// Ignore
		}
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_overview_view;
	}
	
	@Override
	protected final boolean hasDrawer() {
		return false;
	}

	@Override
	protected final boolean hasMenu() {
		return false;
	}
	
	@Override
	protected final ZoneActivity getRootActivity() {
		return this;
	}
	
	/**
	 * Carousel buttons use this shortcut, which always passes the "NAVIGATE" action to the
	 * four-argument onClick.
	 */
	public void onClick(String key, String uiid, String parent) {
		this.onClick(key, "NAVIGATE", uiid, parent);
	}
	
	@Override
	protected final void onListUpdated(String[] keys, String[] updates) {
		super.onListUpdated(keys, updates);
        // The adapter exists only after populateViews has found an "overviews" element and a
        // pager; until then only the superclass sees the update.
        if (pagerAdapter != null) {
            ViewPager pager = (ViewPager) findViewById(R.id.overviews_pager);
            // Only the page whose tag is "overviewPage-" followed by the current item is handed over as the
            // current page. If no view has that tag, null is passed.
            ViewGroup currentPage = (ViewGroup) pager.findViewWithTag(String.format("overviewPage-%s", pager.getCurrentItem()));
            pagerAdapter.refreshPanels(keys, updates, currentPage);
		}
	}
	
	@Override
	protected final void handleAction(String uid) {
		super.handleAction(uid);
		if (StringUtils.isNotEmpty(uid)) {
			if (pagerAdapter != null) {
				OverviewPagerAdapter adapter = this.pagerAdapter;
				// The background name is compared case-insensitively, and a match skips the panel
				// refresh entirely.
				if (!TextUtils.isEmpty(adapter.backgroundImageName)
						&& adapter.backgroundImageName.equalsIgnoreCase(uid)) {
					Bitmap bitmap =
							((FNBZone) adapter.activity.getApplication()).getIconHandler()
									.getBitmap(adapter.backgroundImageName, adapter.activity);
					if (bitmap != null) {
						((ImageView) adapter.currentPage.findViewById(R.id.background_image))
								.setImageDrawable(new BitmapDrawable(adapter.activity.getResources(), bitmap));
					}
				} else {
					for (BasePanel panel : adapter.panelsByIndex.values()) {
						panel.refreshImages(adapter.activity, uid);
					}
				}
			}
			// Views stay in iconViews after they are filled, so a later action with the same id
			// sets their bitmap again.
			List<ImageView> views = iconViews.getAll(uid);
			if (views != null) {
				for (ImageView view : views) {
					if (view != null) {
						// The same uid is looked up for each view; a null bitmap leaves that view
						// unchanged.
						Bitmap bitmap =
								((FNBZone) this.getApplication()).getIconHandler()
										.getBitmap(uid, this);
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// template is supplied by ZoneActivity; with no template nothing is built and pagerAdapter
		// stays null.
		if (template != null) {
			populateViews();
		}
	}

	/**
	 * Each of the two sections is built only when its template element is present and its view
	 * exists in the layout. The carousel receives its views by addView, so each call adds another
	 * set after any already there.
	 */
	private void populateViews() {
		Template.TemplateElement overviews = template.getElement("overviews");
		if (overviews != null) {
			ViewPager pager = (ViewPager) findViewById(R.id.overviews_pager);
			if (pager != null) {
				PageIndicator indicator = (PageIndicator) findViewById(R.id.page_indicator);

				List<XmlTag> overviewTags = overviews.tag
						.getChildren("overview");
				// Assigning the field is what enables onListUpdated and handleAction to reach the
				// pages.
				pagerAdapter = new OverviewPagerAdapter(this, overviewTags);
				pager.setAdapter(pagerAdapter);

				// With one page or none, the indicator keeps the state it has in the layout.
				if (overviewTags.size() > 1) {
					indicator.setPageCount(overviewTags.size());
					indicator.setCurrentPage(0);
				}

				// The adapter is passed twice, once in each of the listener's two adapter-typed
				// parameters.
				pager.addOnPageChangeListener(new OverviewPageChangeListener(pager, pagerAdapter,
						indicator, pagerAdapter));

				// The pager opens at the position the adapter reports, not necessarily at the
				// first page.
				pager.setCurrentItem(pagerAdapter.getStartPosition());

				String height = overviews.getAttribute("height");
				// The height is in dp and converted to pixels. Missing, empty or "auto" keeps the
				// layout height, and a non-numeric value is dropped by the catch below.
				if (height != null && height.length() > 0 && !height.equals("auto")) {
					try {
						ViewGroup.LayoutParams params = pager.getLayoutParams();
						int h = Integer.parseInt(height);
						h = StringUtils.dpToPx(this, h);
						params.height = h;
					} catch (NumberFormatException ex) {
						// Do nothing
					}
				}
			}
		}
		Template.TemplateElement buttons = template.getElement("buttoncarousel");
		if (buttons != null) {
			ViewGroup carousel =
					(ViewGroup) findViewById(R.id.buttoncarousel);
			if (carousel != null) {
				// A gap view is added before the first button and again after the last one.
				carousel.addView(this.getLayoutInflater().inflate(R.layout.control_overview_button_gap,
						carousel, false));
				
				// Buttons and folders share one map sorted by their "order" string. The ordering
				// is lexical, so "10" sorts before "2". An equal order keeps the tag put last,
				// which means folders win. A missing order counts as empty and sorts first.
				SortedMap<String, XmlTag> buttonMap = new TreeMap<String, XmlTag>();
				
				List<XmlTag> buttonTags = buttons.tag.getChildren("iconbutton");
				for (XmlTag tag : buttonTags) {
					buttonMap.put(StringUtils.nullToEmpty(tag.getAttribute("order")), tag);
				}
				List<XmlTag> folderTags = buttons.tag.getChildren("iconfolder");
				for (XmlTag tag : folderTags) {
					buttonMap.put(StringUtils.nullToEmpty(tag.getAttribute("order")), tag);
				}
				
				// Values come out in key order, so for orders "1", "10" and "2" the buttons appear
				// in that sequence.
				for (XmlTag tag : buttonMap.values()) {
					ViewGroup buttonView = (ViewGroup) this.getLayoutInflater()
							.inflate(R.layout.control_overview_button, carousel, false);
					// The tag lets the click listener tell a folder from a button and gives the
					// folder dialog its children.
					buttonView.setTag(tag);
					ImageView buttonImage =
							(ImageView) buttonView.findViewById(R.id.buttonImage);
					String iconId = tag.getAttribute("iconid");
					// A missing or empty iconid leaves the layout's image in place and parks
					// nothing.
					if (iconId != null && iconId.length() > 0) {
						Bitmap bitmap =
								((FNBZone) this.getApplication()).getIconHandler()
										.getBitmap(iconId, this);
						if (bitmap != null) {
							buttonImage.setImageBitmap(bitmap);
						} else {
							// The icon is not available yet, so the view is remembered for
							// handleAction.
							iconViews.put(iconId, buttonImage);
						}
					}
					TextView buttonText =
							(TextView) buttonView.findViewById(R.id.buttonText);
					buttonText.setText(tag.getAttribute("text"));
					
					// Folders get a listener with key, uiid and parent too, but its onClick
					// ignores them for folders.
					OverviewButtonClickListener listener = new OverviewButtonClickListener(this);
					String key = tag.getAttribute("key"), uiid = tag.getAttribute("uiid"), parent = tag.getAttribute("parent");
					listener.key = key;
					listener.uiid = uiid;
					listener.parent = parent;
					
					buttonView.setOnClickListener(listener);
					carousel.addView(buttonView);
				}
				carousel.addView(this.getLayoutInflater().inflate(R.layout.control_overview_button_gap,
						carousel, false));
			}
			
			ViewGroup container =
					(ViewGroup) findViewById(R.id.buttoncarousel_container);
			if (container != null) {
				// The colour applies to the container around the carousel, not to the buttons.
				String bgColor = buttons.getAttribute("bgcolor");
				if (bgColor != null && bgColor.length() > 0) {
					// Color.parseColor throws IllegalArgumentException for strings it cannot
					// parse, such as "#RGB"; those keep the layout's background.
					try {
						container.setBackgroundColor(Color.parseColor(bgColor));
					} catch (IllegalArgumentException ex) {
						// Do nothing
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the parked views so the map no longer holds references to this screen's views.
		iconViews.clear();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A carousel button opens its template (key, uiid, parent); a folder opens its buttons in the
	 * folder dialog.
	 */
	static final class OverviewButtonClickListener implements View.OnClickListener {
		private final TemplateOverviewViewActivity activity;
		String key;
		String uiid;
		String parent;

		OverviewButtonClickListener(TemplateOverviewViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// The tag is the XmlTag stored when the button view was created.
			XmlTag tag = (XmlTag) view.getTag();
			if ("iconfolder".equals(tag.getName())) {
				showFolderDialog(activity, tag);
			} else {
				activity.onClick(key, uiid, parent);
			}
		}
	}
}
