/*
 * Shows a list whose header describes a parent record, fetched from the data cache by the
 * template's parentdata type and parent values. onCreate and onListUpdated both rebuild that
 * header through bindParentHeader, which inflates one of four layouts chosen by parentdata
 * layouttype and fills it from record fields named in the template. The header image is tagged
 * with its icon id, so handleAction, called with an action id, can swap in the cached bitmap once
 * that icon is available. When parentdata iconedit is set, the icon is scaled to the edit overlay,
 * and a click navigates to the iconedit template.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fnb.adapter.AdapterFactory;
import fnb.adapter.ConversationAdapter;
import fnb.cache.DataCache;
import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.gui.util.ListPositionState;
import za.co.selvevo.connect.ghana.net.util.media.BitmapUtils;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateListViewWithParentActivity
	extends TemplateListViewActivity
{
	// PRIVATE FIELDS
	private final static String TAG =
		TemplateListViewWithParentActivity.class.getSimpleName();


	// CONSTRUCTORS
	public TemplateListViewWithParentActivity()
	{
		// Default layout, which holds the R.id.header container used by bindParentHeader and
		// handleAction.
		this ( R.layout.zone_template_list_view_with_parent );
	}

	/**
	 * Lets a subclass supply its own layout; it must still hold the R.id.header container and the
	 * header views that bindParentHeader and handleAction look up without null checks.
	 */
	public TemplateListViewWithParentActivity( final int layoutResId )
	{
		super ( layoutResId );
	}

	/**
	 * Hands the adapter factory to the base list activity along with the layout.
	 */
	public TemplateListViewWithParentActivity(
		final int layoutResId,
		final AdapterFactory factory )
	{
		super ( layoutResId, factory );
	}


	// OVERRIDDEN ACTIONS
	@Override
	protected void onCreate(
		final Bundle savedInstanceState )
	{
		// The header is bound only after the base onCreate has run. bindParentHeader does nothing
		// while template is null.
		super.onCreate ( savedInstanceState );

		bindParentHeader ();
	}

	// PROTECTED ACTIONS
	@Override
	protected final void onListUpdated (
		String filters[] )
	{
		// The list's adapter is a HeaderViewListAdapter, so the filters go to the
		// ConversationAdapter it wraps; each step is null-checked, so a list that is not yet set
		// up only skips filtering.
		if ( listView != null )
		{
			HeaderViewListAdapter hvla =
				(HeaderViewListAdapter) listView.getAdapter ();
			if ( hvla != null )
			{
				ConversationAdapter list =
					(ConversationAdapter) hvla.getWrappedAdapter ();
				if ( list != null )
				{
					list.applyFilters ( filters );
				}
			}
		}

		// Rebinding after each update keeps the header in step with the current parent record, and
		// it clears the saved search query when the parent has changed.
		bindParentHeader ();
	}

	/**
	 * After the base handling, refreshes the header icon when id equals the id tagged on the
	 * header image. Example: bindParentHeader tagged the image with id X and showed the
	 * placeholder; a later handleAction("X") finds X in the icon cache and shows it, scaled to the
	 * edit overlay when the icon is editable.
	 */
	@Override
	protected final void handleAction(
		final String id )
	{
		super.handleAction ( id );

		ImageCache cache =
			( (FNBZone) getApplicationContext() ).getIconHandler ();

		// Empty ids return before any view lookup.
		if ( !StringUtils.isEmpty ( id ) )
		{
			View view =
				findViewById(R.id.header);
			ImageView image =
					(ImageView) view.findViewById(R.id.header_image);

			// Ids for other icons fall through, so only the icon now shown in the header is
			// replaced.
			if ( id.equals( image.getTag( R.string.ICON ) ) )
			{
				Bitmap bitmap =
					cache.getBitmap(id, this);

				// A cache miss leaves the placeholder, and a later call with the same id can still
				// fill it.
				if ( bitmap != null )
				{
					if ( isIconEditable () )
					{
						scaleBitmapToOverlay ( view, bitmap );
					}
					else
					{
						image.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	// PRIVATE ACTIONS
	private boolean isIconEditable()
	{
		// True when parentdata iconedit holds any text; that same value is the template
		// ProfileClickListener opens.
		return !StringUtils.isEmpty(
			template.getValueOr( "parentdata", "iconedit", "" ) );
	}

	/**
	 * Scales bitmap to the width and height of the edit overlay's own bitmap, shows it in
	 * header_image and makes the overlay visible. Without an overlay view nothing changes; a null
	 * bitmap still shows the overlay but leaves the image as it was.
	 */
	private static void scaleBitmapToOverlay( View view, Bitmap bitmap )
	{
		final ImageView image =
			(ImageView) view.findViewById(R.id.header_image);
		final ImageView edit =
			(ImageView) view.findViewById ( R.id.image_edit_overlay );

		if ( edit != null )
		{
			// The cast needs the overlay image to be a bitmap drawable.
			final Bitmap limit
					= ((BitmapDrawable) edit.getDrawable()).getBitmap();

			edit.setVisibility ( View.VISIBLE );

			int overlayWidth =
				limit.getWidth();
			int overlayHeight =
				limit.getHeight();

			if ( bitmap != null )
			{
				final Bitmap scaledBitmap =
					BitmapUtils.scaleBitmap( bitmap, overlayWidth, overlayHeight );
				image.setImageBitmap(scaledBitmap);
			}
		}
	}

	/**
	 * Looks up the parent record and replaces the header's contents with a freshly inflated
	 * layout. With no template, or no record for the type and parent, the header keeps whatever it
	 * showed before.
	 */
	private void bindParentHeader()
	{
		if ( template != null )
		{
			DataCache handler =
				( (FNBZone) getApplication() ).getDataHandler ();
			ImageCache imageHandler =
					( (FNBZone) getApplication() ).getIconHandler();
			String type =
				template.getValueOr("parentdata", "type", "");
			String parent =
				template.getValueOr("parentdata", "parent", "");
			// The list position saved for this template remembers its parent; when the parent
			// differs, the stored search query is emptied so a query from another parent is
			// dropped.
			ListPositionState state =
				( (FNBZone) getApplication() ).getTemplateHandler().
					getListPosition(template.id);
			if ( state != null )
			{
				if ( !parent.equals ( state.getParent () ) )
				{
					state.setParent ( parent );
					state.setSearchQuery ( "" );
				}
			}
			// Both lookup keys default to empty strings when parentdata lacks them.
			DataRecord data =
				handler.getRecord ( type, parent );

			if ( data != null )
			{
				final RelativeLayout relative = (RelativeLayout) findViewById(R.id.header);
				// Clearing first keeps repeated calls from stacking one header on another.
				relative.removeAllViews();

				View header;

				// Any value other than the three share layouts, including a missing key, selects
				// the default layout.
				final String layoutType = template.getValueOr("parentdata", "layouttype", "ACCOUNT");
				final LayoutInflater inflater = LayoutInflater.from(this);

				if ( "SHARE_ACCOUNT".equals(layoutType) )
				{
					header = inflater.inflate(R.layout.zone_template_list_view_share_account_parent, null);

					TextView titleField
						= (TextView) header.findViewById(R.id.titleField);
					ImageView imageIcon =
						(ImageView) header.findViewById(R.id.header_image);
					TextView topLabel
						= (TextView) header.findViewById(R.id.topLabelField);
					TextView topField =
						(TextView) header.findViewById(R.id.topField);
					TextView middleTopLabel =
						(TextView) header.findViewById(R.id.middleTopLabelField);
					TextView middleTopField =
						(TextView) header.findViewById(R.id.middleTopField);
					TextView middleBottomLabel =
						(TextView) header.findViewById(R.id.middleBottomLabelField);
					TextView middleBottomField =
						(TextView) header.findViewById(R.id.middleBottomField);
					TextView bottomLabel =
						(TextView) header.findViewById(R.id.bottomLabelField);
					TextView bottomField =
						(TextView) header.findViewById(R.id.bottomField);

					// The icon id is read from the record field named by the icon config. It is
					// tagged on the image so handleAction can match a later load.
					String iconId = data.getValue(template.getParentData().iconId, "");
					Bitmap b = imageHandler.getBitmap(iconId, this);
					imageIcon.setTag(R.string.ICON, iconId);
					if (b == null)
					{
						// Placeholder until the icon loads. handleAction swaps it in when the
						// tagged id arrives.
						imageIcon.setImageResource(R.drawable.fnb_default_icon);
					}
					else
					{
						imageIcon.setImageBitmap(b);
					}

					// Each parentdata entry is not display text; it is passed to data.getValue as
					// the key of the record value to show.
					String title =
						data.getValue(template.getValueOr("parentdata", "titlefield", ""));
					String subTitle =
						data.getValue(template.getValueOr("parentdata", "bottomtitlefield", ""));
					// Title and subtitle share one line: title "ABC" and subtitle "Ltd" give "ABC
					// | Ltd".
					titleField.setText(new StringBuilder().append(title).append(" | ").append(subTitle).toString());
					String toplabel =
						data.getValue(template.getValueOr("parentdata", "toplabelfield", ""));
					topLabel.setText(toplabel);
					String topValue =
						data.getValue(template.getValueOr("parentdata", "topfield", ""));
					topField.setText(topValue);
					String middleToplabel =
						data.getValue(template.getValueOr("parentdata", "middletoplabelfield", ""));
					middleTopLabel.setText(middleToplabel);
					String middletopValue =
						data.getValue(template.getValueOr("parentdata", "middletopfield", ""));
					middleTopField.setText(middletopValue);
					String middleBottomlabel =
						data.getValue(template.getValueOr("parentdata", "middlebottomlabelfield", ""));
					middleBottomLabel.setText(middleBottomlabel);
					String middleBottomValue =
						data.getValue(template.getValueOr("parentdata", "middlebottomfield", ""));
					middleBottomField.setText(middleBottomValue);
					String bottomLabelLabel =
						data.getValue(template.getValueOr("parentdata", "bottomlabelfield", ""));
					bottomLabel.setText(bottomLabelLabel);
					String bottomLabelValue =
						data.getValue(template.getValueOr("parentdata", "bottomfield", ""));
					bottomField.setText(bottomLabelValue);
					// The state is matched ignoring case: UP and DOWN each set a fixed text
					// colour, and any other value keeps the layout's colour.
					String bottomLabelState =
						data.getValue(template.getValueOr("parentdata", "bottomfieldtype", ""));
					if (!StringUtils.isEmpty(bottomLabelState))
					{
						if ("UP".equals(bottomLabelState.toUpperCase()))
						{
							bottomField.setTextColor(Color.parseColor("#0c910c"));
						}
						else if ("DOWN".equals(bottomLabelState.toUpperCase()))
						{
							bottomField.setTextColor(Color.parseColor("#fe1414"));
						}
					}
				}
				else if ( "SHARE_INFO".equals(layoutType) )
				{
					// This layout has no header image and shows the subtitle in its own field; the
					// movement state also picks the change icon, with NONE selecting the unchanged
					// icon.
					header = inflater.inflate(R.layout.zone_template_list_view_share_info_parent, null);

					TextView titleField
						= (TextView) header.findViewById(R.id.titleField);
					TextView bottomTitleField
						= (TextView) header.findViewById(R.id.bottomTitleField);
					TextView topField
						= (TextView) header.findViewById(R.id.topField);
					TextView middleTopLabelField
						= (TextView) header.findViewById(R.id.middleTopLabelField);
					TextView middleTopField
						= (TextView) header.findViewById(R.id.middleTopField);
					TextView bottomLabelField
						= (TextView) header.findViewById(R.id.bottomLabelField);
					TextView bottomField
						= (TextView) header.findViewById(R.id.bottomField);
					ImageView changeIcon
						= (ImageView) header.findViewById(R.id.changeIcon);

					String title =
						data.getValue(template.getValueOr("parentdata", "titlefield", ""));
					titleField.setText(title);
					String subTitle =
						data.getValue(template.getValueOr("parentdata", "bottomtitlefield", ""));
					bottomTitleField.setText(subTitle);
					String topValue =
						data.getValue(template.getValueOr("parentdata", "topfield", ""));
					topField.setText(topValue);
					String middleToplabel =
						data.getValue(template.getValueOr("parentdata", "middletoplabelfield", ""));
					middleTopLabelField.setText(middleToplabel);
					String middletopValue =
						data.getValue(template.getValueOr("parentdata", "middletopfield", ""));
					middleTopField.setText(middletopValue);
					String bottomLabelLabel =
						data.getValue(template.getValueOr("parentdata", "bottomlabelfield", ""));
					bottomLabelField.setText(bottomLabelLabel);
					String bottomLabelValue =
						data.getValue(template.getValueOr("parentdata", "bottomfield", ""));
					bottomField.setText(bottomLabelValue);
					String bottomLabelState =
						data.getValue(template.getValueOr("parentdata", "bottomfieldtype", ""));
					if (!StringUtils.isEmpty(bottomLabelState))
					{
						if ("UP".equals(bottomLabelState.toUpperCase()))
						{
							bottomField.setTextColor(Color.parseColor("#0c910c"));
							changeIcon.setImageResource(R.drawable.shares_movement_up);
						}
						else if ("DOWN".equals(bottomLabelState.toUpperCase()))
						{
							bottomField.setTextColor(Color.parseColor("#fe1414"));
							changeIcon.setImageResource(R.drawable.shares_movement_down);
						}
						else if ("NONE".equals(bottomLabelState.toUpperCase()))
						{
							changeIcon.setImageResource(R.drawable.shares_movement_same);
						}
					}
				}
				else if ( "BJM_SHARE_INFO".equals(layoutType) )
				{
					// Filled like SHARE_INFO, with middletopfieldtype also colouring the middle
					// top value by the same UP and DOWN rule.
					header = inflater.inflate(R.layout.zone_template_list_view_bjm_share_info_parent, null);

					TextView titleField
						= (TextView) header.findViewById(R.id.titleField);
					TextView bottomTitleField
						= (TextView) header.findViewById(R.id.bottomTitleField);
					TextView topField
						= (TextView) header.findViewById(R.id.topField);
					TextView middleTopLabelField
						= (TextView) header.findViewById(R.id.middleTopLabelField);
					TextView middleTopField
						= (TextView) header.findViewById(R.id.middleTopField);
					TextView bottomLabelField
						= (TextView) header.findViewById(R.id.bottomLabelField);
					TextView bottomField
						= (TextView) header.findViewById(R.id.bottomField);
					ImageView changeIcon
						= (ImageView) header.findViewById(R.id.changeIcon);

					String title =
						data.getValue(template.getValueOr("parentdata", "titlefield", ""));
					titleField.setText(title);
					String subTitle =
						data.getValue(template.getValueOr("parentdata", "bottomtitlefield", ""));
					bottomTitleField.setText(subTitle);
					String topValue =
						data.getValue(template.getValueOr("parentdata", "topfield", ""));
					topField.setText(topValue);
					String middleToplabel =
						data.getValue(template.getValueOr("parentdata", "middletoplabelfield", ""));
					middleTopLabelField.setText(middleToplabel);
					String middletopValue =
						data.getValue(template.getValueOr("parentdata", "middletopfield", ""));
					middleTopField.setText(middletopValue);
					String bottomLabelLabel =
						data.getValue(template.getValueOr("parentdata", "bottomlabelfield", ""));
					bottomLabelField.setText(bottomLabelLabel);
					String bottomLabelValue =
						data.getValue(template.getValueOr("parentdata", "bottomfield", ""));
					bottomField.setText(bottomLabelValue);
					String middleTopFieldState =
						data.getValue(template.getValueOr("parentdata", "middletopfieldtype", ""));
					if (!StringUtils.isEmpty(middleTopFieldState))
					{
						if ("UP".equals(middleTopFieldState.toUpperCase()))
						{
							middleTopField.setTextColor(Color.parseColor("#0c910c"));
						}
						else if ("DOWN".equals(middleTopFieldState.toUpperCase()))
						{
							middleTopField.setTextColor(Color.parseColor("#fe1414"));
						}
					}

					String bottomLabelState =
						data.getValue(template.getValueOr("parentdata", "bottomfieldtype", ""));
					if (!StringUtils.isEmpty(bottomLabelState))
					{
						if ("UP".equals(bottomLabelState.toUpperCase()))
						{
							bottomField.setTextColor(Color.parseColor("#0c910c"));
							changeIcon.setImageResource(R.drawable.shares_movement_up);
						}
						else if ("DOWN".equals(bottomLabelState.toUpperCase()))
						{
							bottomField.setTextColor(Color.parseColor("#fe1414"));
							changeIcon.setImageResource(R.drawable.shares_movement_down);
						}
						else if ("NONE".equals(bottomLabelState.toUpperCase()))
						{
							changeIcon.setImageResource(R.drawable.shares_movement_same);
						}
					}
				}
				else
				{
					// Here template.getParentData().iconId is used as the icon id itself, while
					// SHARE_ACCOUNT treats it as the name of the record field holding the id.
					header = inflater.inflate(R.layout.zone_template_list_view_default_parent, null);

					final ImageView image
						= (ImageView) header.findViewById(R.id.header_image);
					final TextView titleField
						= (TextView) header.findViewById(R.id.titleField);
					final TextView toplabel
						= (TextView) header.findViewById(R.id.header_toplabel);
					final TextView topValue
						= (TextView) header.findViewById(R.id.header_topfield);
					final TextView bottomlabel
						= (TextView) header.findViewById(R.id.header_bottomlabel);
					final TextView bottomValue
						= (TextView) header.findViewById(R.id.header_bottomfield);

					Bitmap b =
						imageHandler.getBitmap ( template.getParentData().iconId, this );
					if (b == null)
					{
						image.setImageResource(R.drawable.fnb_default_icon);
					}
					else
					{
						image.setImageBitmap(b);
					}

					// set profile image
					if ( this.isIconEditable() )
					{
						// An editable icon first shows the profile drawable; scaleBitmapToOverlay
						// then puts the cached icon, scaled to the overlay, in its place when that
						// icon is loaded, and a click opens the iconedit template for this parent.
						image.setImageResource(R.drawable.wa_account_profile_icon);
						scaleBitmapToOverlay ( header, b );
						image.setOnClickListener(
							new ProfileClickListener ( this, parent ) );
					}

					// Only titleField is null-checked, so this layout may omit it, while the label
					// and value views must exist.
					if ( titleField != null )
					{
						titleField.setText(
							data.getValue( template.getValueOr("parentdata", "titlefield", "") ) );
					}

					String toplabel2 =
						data.getValue ( template.getValueOr("parentdata", "toplabelfield", "") );
					toplabel.setText(toplabel2);
					String topValue2 =
						data.getValue(template.getValueOr("parentdata", "topfield", ""));
					topValue.setText(topValue2);

					String bottomlabel2 =
						data.getValue(template.getValueOr("parentdata", "bottomlabelfield", ""));
					bottomlabel.setText(bottomlabel2);
					String bottomValue2 =
						data.getValue(template.getValueOr("parentdata", "bottomfield", ""));
					bottomValue.setText(bottomValue2);

					// Lets handleAction update this image once the icon finishes loading.
					image.setTag(R.string.ICON,template.getParentData().iconId);
				}

				relative.addView(header);
			}
		}
	}

	// the editable profile icon opens the template that edits it (parentdata iconedit) for the parent
	static final class ProfileClickListener implements View.OnClickListener
	{
		/**
		 * The activity to call navigate on, and the parent value captured when the header was
		 * built.
		 */
		private final TemplateListViewWithParentActivity activity;
		private final String parent;

		ProfileClickListener( final TemplateListViewWithParentActivity activity, final String parent )
		{
			this.activity = activity;
			this.parent = parent;
		}

		@Override
		public void onClick( final View view )
		{
			// The iconedit target is read from the template at click time, while parent keeps its
			// value from bind time.
			activity.navigate( null, "NAVIGATE", activity.template.getValueOr( "parentdata", "iconedit", "" ), parent );
		}
	}
}
