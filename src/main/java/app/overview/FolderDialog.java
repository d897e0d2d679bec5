/*
 * A full-screen dialog that shows a titled folder of buttons, one per XmlTag, laid out as pages in
 * a ViewPager. The constructor calls buildPages, which calls buildRows; buildRows makes up to
 * three buttons per row through createButton, and buildPages stacks up to two rows per page.
 * Tapping a button closes the dialog and sends that item's key, uiid and parent to the activity,
 * while tapping the background only closes it. Icons that are not yet available go into the
 * caller's imageCache under their icon id.
 */
package app.overview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateOverviewViewActivity;
import za.co.selvevo.connect.ghana.gui.widget.PagerWidgetBase;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.MultiValueMap;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class FolderDialog extends Dialog {
	Activity activity;
	/**
	 * This map is supplied by the caller, so whoever holds the same map can set bitmaps on the
	 * waiting views later.
	 */
	private MultiValueMap<String, ImageView> imageCache;
	private String heading;
	private List<XmlTag> tags;
	
	public FolderDialog(final Activity activity, final String heading, final List<XmlTag> buttonTags, final MultiValueMap<String, ImageView> imageCache) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		setContentView(R.layout.overview_folder_dialog);
		
		this.activity = activity;
		this.imageCache = imageCache;
		this.heading = heading;
		this.tags = buttonTags;
		
		StringUtils.startAnimation(activity, findViewById(R.id.overview_folder_container), R.anim.fade_in, 400);
		
		((TextView) findViewById(R.id.overview_folder_title)).setText(FolderDialog.this.heading);
		findViewById(R.id.background).setOnClickListener(new FolderDismissListener(this));
		
		// Create the Adapter
		final ViewPager pager = (ViewPager) findViewById(R.id.overview_dialog_pager);
		// The pages are built here, so tags and imageCache must already be assigned above.
		pager.setAdapter(new FolderPagerAdapter(FolderDialog.this.activity, buildPages()));
	}
	
	/**
	 * Creates a button and fills its content from the element node.
	 */
	private ViewGroup createButton(final XmlTag item, final LinearLayout container) {
		// The button is inflated against the row so it gets that row's layout params, but it is
		// not attached; buildRows adds it.
		final ViewGroup button = (ViewGroup) getLayoutInflater().inflate(R.layout.control_overview_button, container, false);
		
		final ImageView image = (ImageView) button.findViewById(R.id.buttonImage);
		final String iconid = item.getAttribute("iconid");
		if (iconid != null && iconid.length() > 0) {
			final FNBZone app = (FNBZone) activity.getApplication();
			
			final Bitmap bitmap = app.getIconHandler().getBitmap(iconid, activity);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				// set later once the image is available
				
				imageCache.put(iconid, image);
			}
		}
		
		((TextView) button.findViewById(R.id.buttonText)).setText(item.getAttribute("text"));
		
		// The listener carries the item's key attribute, not its id.
		final ButtonClickListener listener = new ButtonClickListener(FolderDialog.this);
		listener.key = item.getAttribute("key");
		listener.uiid = item.getAttribute("uiid");
		listener.parent = item.getAttribute("parent");
		button.setOnClickListener(listener);
		
		return button;
	}
	
	private List<FolderPage> buildPages() {
		final List<FolderPage> pages = new ArrayList<FolderPage>();
		
		LinearLayout page = newColumn();
				
		final List<LinearLayout> rows = buildRows();
		
		// Example: 8 tags give rows of 3, 3 and 2. Rows 1 and 2 fill the first page and count
		// reaches 2. Row 3 finds count at 2, so the first page is stored and a new page starts
		// with count 1. After the loop, count > 0 stores that page, giving two pages.
		if (rows.size() <= 2) {
			for (final LinearLayout row : rows) {
				// Only a lone row gets the 40dp top margin from addRow.
				addRow(page, row, rows.size() == 1);
			}
			// buildRows always returns at least one row, which is empty when there are no tags, so
			// this always yields one page.
			pages.add(new FolderPage(page, new ArrayList<>()));
		} else {
			int count = 0;
			for (final LinearLayout row : rows) {
				if (count < 2) {
					addRow(page, row, false);
					++count;
				} else {
					pages.add(new FolderPage(page, new ArrayList<>()));
					
					page = newColumn();
					addRow(page, row, false);
					count = 1;
				}
			}
			
			if (count > 0) {
				pages.add(new FolderPage(page, new ArrayList<>()));
			}
		}
		
		return pages;
	}
	
	private void addRow(final LinearLayout page, final LinearLayout row, final boolean isSingleRow) {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		if (isSingleRow) {
			params.topMargin = StringUtils.dpToPx(activity, 40);
		}
		
		// Each row is wrapped in a RelativeLayout so that the CENTER_HORIZONTAL rule set in newRow
		// can centre it.
		final RelativeLayout container = new RelativeLayout(activity);
		container.setLayoutParams(params);
		
		container.addView(row);
		page.addView(container);
	}
	
	private List<LinearLayout> buildRows() {
		final List<LinearLayout> rows = new ArrayList<LinearLayout>();
		
		LinearLayout row = newRow();
		
		// Create the buttons
		if (tags.size() <= 3) {
			for (final XmlTag item : tags) {
				final ViewGroup button = createButton(item, row);
				// Each button carries its own XmlTag as the view tag.
				button.setTag(item);
				
				row.addView(button);
			}
			rows.add(row);
		} else {
			int count = 0;
			for (final XmlTag item : tags) {
				final ViewGroup button = createButton(item, row);
				button.setTag(item);
				
				if (count < 3) {
					row.addView(button);
					++count;
				} else {
					rows.add(row);
					
					row = newRow();
					row.addView(button);
					count = 1;
				}
			}
			
			if (count > 0) {
				rows.add(row);
			}
		}
		
		return rows;
	}
	
	private LinearLayout newColumn() {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		
		final LinearLayout column = new LinearLayout(activity);
		column.setLayoutParams(params);
		column.setOrientation(LinearLayout.VERTICAL);
		
		return column;
	}
	
	private LinearLayout newRow() {
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		final LinearLayout row = new LinearLayout(activity);
		row.setLayoutParams(params);
		
		return row;
	}

	/**
	 * A button of the folder opens its template (key, uiid, parent) and closes the folder.
	 */
	static final class ButtonClickListener implements View.OnClickListener {
		private final FolderDialog dialog;
		String key;
		String uiid;
		String parent;

		ButtonClickListener(FolderDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			// The dialog is dismissed before forwarding, so it is already closed when the activity
			// handles the navigation. dialog.activity must be a TemplateOverviewViewActivity.
			dialog.dismiss();
			((TemplateOverviewViewActivity) dialog.activity).onClick(key, uiid, parent);
		}
	}

	/**
	 * A tap beside the buttons closes the folder.
	 */
	static final class FolderDismissListener implements View.OnClickListener {
		private final FolderDialog dialog;

		FolderDismissListener(FolderDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
		}
	}

	/**
	 * One page of the folder: its column of rows.
	 */
	static final class FolderPage {
		final LinearLayout view;

		FolderPage(LinearLayout view, List<View> buttons) {
			this.view = view;
		}
	}

	/**
	 * The folder's pages.
	 */
	static final class FolderPagerAdapter extends PagerWidgetBase {
		private final List<FolderPage> pages;

		FolderPagerAdapter(Activity activity, List<FolderPage> pages) {
			// The second argument is true only when there is more than one page.
			super(activity, pages.size() > 1);
			this.pages = pages;
		}

		@Override
		public int getPageCount() {
			return pages.size();
		}

		@Override
		protected View getPageView(ViewGroup container, int position) {
			// Returns the page's pre-built column; no view is created per position.
			return pages.get(position).view;
		}
	}
}
