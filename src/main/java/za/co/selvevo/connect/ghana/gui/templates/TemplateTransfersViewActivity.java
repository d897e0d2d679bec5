/*
 * Runs a transfer screen built from the template: a left wheel list from the "leftdata" element, a
 * right one from "rightdata", and a form of controls from the "control" elements. onCreate wires
 * wheels, adapters and arrows, loads both lists, then lets ListSynchronizer reload the right list
 * without records sharing the left record's filter value. When a wheel stops turning, its scroll
 * listener hands both current records to the FormLayout and refreshRowVisibility hides rows whose
 * conditions fail. getForms gathers both selected ids and the form's values; wheel positions and
 * form state go through the saved instance state.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fnb.item.ListItem;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.layout.FormLayout;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.wheel.WheelView;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateTransfersViewActivity extends ZoneActivity {
	private static final String TAG = TemplateTransfersViewActivity.class.getSimpleName();
	/**
	 * Both stay null when onCreate found no template; the scroll listeners and
	 * onRestoreInstanceState check for that before using them.
	 */
	ListSynchronizer listSynchronizer;
	FormLayout formLayout;
	/**
	 * This order sets the order of the wheel entries in getForms: left before right.
	 */
	private final static int[] wheelListIds = { R.id.left_list, R.id.right_list };

	/**
	 * A row stays shown only if the control itself is visible and every wheel condition it names
	 * holds. A condition is a field and value pair per side: with leftField "type" and leftValue
	 * "savings", a left record whose "type" is "cheque" hides the row. A side sets no condition
	 * when the control has no field for it, or when its wheel has no adapter, no current item or
	 * no item there.
	 */
	final void refreshRowVisibility() {

		for (final FormControl control : formLayout.controls) {
			final View row = formLayout.findViewByControl(control);

			boolean visible = true;

			// Check the left list.
			final WheelView leftList = (WheelView) findViewById(R.id.left_list);
			if (leftList != null) {
				final fnb.adapter.ElementAdapter leftAdapter = (fnb.adapter.ElementAdapter) leftList.getViewAdapter();
				if (leftAdapter != null) {
					final int leftPosition = leftList.getCurrentItem();
					if (leftPosition != -1) {

						final ListItem item = leftAdapter.getItem(leftPosition);
						if (item != null) {
							if (!StringUtils.isEmpty(control.leftField)) {
								final String value = item.getRecord().getValue(control.leftField);
								if (!value.equals(control.leftValue)) {
									visible = false;
								}
							}
						}
					}
				}
			}
			// Check the right list.
			final WheelView rightList = (WheelView) findViewById(R.id.right_list);
			if (rightList != null) {
				final fnb.adapter.ElementAdapter rightAdapter =
						(fnb.adapter.ElementAdapter) rightList.getViewAdapter();
				if (rightAdapter != null) {
					final int rightPosition = rightList.getCurrentItem();
					if (rightPosition != -1) {

						final ListItem item = rightAdapter.getItem(rightPosition);
						if (item != null) {
							if (!StringUtils.isEmpty(control.rightField)) {
								final String value = item.getRecord().getValue(control.rightField);
								if (!value.equals(control.rightValue)) {
									visible = false;
								}
							}
						}
					}
				}
			}
			// Show the row if all conditions were met.
			if (visible && control.isVisible()) {
				row.setVisibility(View.VISIBLE);
			}
			else {
				row.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_transfers_view;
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
	public final Form[] getForms() {
		// Each wheel adds one Form named after its adapter ("left" or "right", as given in
		// onCreate), carrying the current record's "id", or "" when the record has none; a wheel
		// without a current item adds nothing. The form controls' values follow the wheels.
		final List<Form> forms = new ArrayList<Form>();
		// Add wheel values.
		for (final int wheelListId : wheelListIds) {

			final WheelView wheelList = (WheelView) findViewById(wheelListId);
			if (wheelList != null) {
				final fnb.adapter.ElementAdapter adapter =
						(fnb.adapter.ElementAdapter) wheelList.getViewAdapter();
				if (adapter != null) {
					final int selection = wheelList.getCurrentItem();
					if (selection != -1) {

						final ListItem item = adapter.getItem(selection);
						if (item != null) {
							final String value = StringUtils.nullToEmpty(item.getRecord().getValue("id"));
							forms.add(new Form(adapter.name, value));
						}
					}
				}
			}
		}
		final Form[] controlForms = formLayout.getForms();
		forms.addAll(Arrays.asList(controlForms));

		return forms.toArray(new Form[] {});
	}

	@Override
	public void onClick(final View v) {

		// Only a control marked selectSubmit is acted on here; other clicks on control views end
		// here and do not reach the base class.
		if (v.getId() == R.id.control) {

			final FormControl control = formLayout.findControlByView(v);
			if (control != null && control.selectSubmit) {

				formLayout.resetCheckboxes();
				v.setTag(R.string.VALUE, "true");
				// The uiid and parent attributes of the template's "selectsubmit" element direct
				// the submission, each falling back to "" when absent.
				submitForm(template.getValueOr("selectsubmit", "uiid", ""),
						template.getValueOr("selectsubmit", "parent", ""));
			}
		}
		else {
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (template != null) {

			final WheelView leftWheel = (WheelView) findViewById(R.id.left_list);
			final WheelView rightWheel = (WheelView) findViewById(R.id.right_list);

			// leftdata's uniqueidfield and filterfield go to ListSynchronizer; both are "" when
			// the element is missing.
			final TemplateElement leftData = template.getElement("leftdata");
			final String leftId = (leftData == null) ? "" : leftData.getAttribute("uniqueidfield");
			final String leftFilter = (leftData == null) ? "" : leftData.getAttribute("filterfield");

			// Created before any adapter, because the left setup below calls synchronize.
			listSynchronizer = new ListSynchronizer(this, leftWheel, rightWheel, leftId, leftFilter);

			final TableLayout layout = (TableLayout) findViewById(R.id.form);
			// The form must exist before setRecords and refreshRowVisibility run further down.
			formLayout = new FormLayout(layout, Arrays.asList(template.getElements("control")));
			formLayout.buildForm(this);

			final TextView rightLabel = (TextView) findViewById(R.id.right_label);
			final WheelView rightList = (WheelView) findViewById(R.id.right_list);
			final View rightArrow = findViewById(R.id.right_arrow);
			final View rightArrowBottom = findViewById(R.id.right_arrow_bottom);
			rightArrow.setOnClickListener(new RightArrowClickListener(this, rightList));
			rightArrowBottom.setOnClickListener(new RightArrowBottomClickListener(this, rightList));

			// The right list is set up before the left one because synchronize, reached from the
			// left setup, does nothing while the right wheel has no adapter.
			final TemplateElement rightData = template.getElement("rightdata");
			if (rightData != null) {
				rightLabel.setText(StringUtils.nullToEmpty(rightData.getAttribute("titletext")));
				final String dataId = rightData.getAttribute("key");
				final String selectedId = rightData.getAttribute("selectedid");
				final String filterField = rightData.getAttribute("filterfield");
				final String sortField = rightData.getAttribute("sortfield");
				final String iconField = rightData.getAttribute("iconidfield");
				final String topTextField = rightData.getAttribute("toptextfield");
				final String middleTextField = rightData.getAttribute("middletextfield");
				final String bottomTextField = rightData.getAttribute("bottomtextfield");
				final String selectorField = rightData.getAttribute("selectorfield");
				final String selectorValue = rightData.getAttribute("selectorvalue");
				final String uniqueIdField = rightData.getAttribute("uniqueidfield");

				// rightdata's uniqueidfield lets synchronize stay on the shown record; its
				// filterfield is what the filter value taken from the left record is checked
				// against.
				final RightSelector rightSelector = new RightSelector(selectorField, selectorValue, uniqueIdField,
						filterField);
				final fnb.adapter.ElementAdapter adapter =
						new fnb.adapter.ElementAdapter("right", this, template, rightSelector,
								DataReference.fromTemplateElement(rightData), dataId,
								selectedId, sortField,
								iconField, topTextField,
								middleTextField, bottomTextField);

				// When the adapter reports the record its template selects, this turns the right
				// wheel to that position.
				adapter.setSelectListener(new RightSelectListener(this));

				// Right-wheel turns only refresh the form and do not resynchronize, because the
				// right list depends on the left and not the reverse.
				rightList.addScrollingListener(new RightScrollListener(this));
				rightList.setAdapter(adapter);
				adapter.load();
			}

			final TextView leftLabel = (TextView) findViewById(R.id.left_label);
			final WheelView leftList = (WheelView) findViewById(R.id.left_list);
			final View leftArrow = findViewById(R.id.left_arrow);
			final View leftArrowBottom = findViewById(R.id.left_arrow_bottom);
			leftArrow.setOnClickListener(new LeftArrowClickListener(this, leftList));
			leftArrowBottom.setOnClickListener(new LeftArrowBottomClickListener(this, leftList));

			final TemplateElement leftElement = template.getElement("leftdata");
			if (leftElement != null) {

				leftLabel.setText(StringUtils.nullToEmpty(leftElement.getAttribute("titletext")));
				final String dataId = leftElement.getAttribute("key");
				final String selectedId = leftElement.getAttribute("selectedid");
				final String sortField = leftElement.getAttribute("sortfield");
				final String iconField = leftElement.getAttribute("iconidfield");
				final String topTextField = leftElement.getAttribute("toptextfield");
				final String middleTextField = leftElement.getAttribute("middletextfield");
				final String bottomTextField = leftElement.getAttribute("bottomtextfield");
				final String selectorField = leftElement.getAttribute("selectorfield");
				final String selectorValue = leftElement.getAttribute("selectorvalue");

				final LeftSelector leftSelector = new LeftSelector(selectorField, selectorValue);
				final fnb.adapter.ElementAdapter adapter =
						new fnb.adapter.ElementAdapter("left", this, template, leftSelector,
								DataReference.fromTemplateElement(leftElement), dataId,
								selectedId, sortField,
								iconField, topTextField,
								middleTextField, bottomTextField);

				adapter.setSelectListener(new LeftSelectListener(this));

				leftList.addScrollingListener(new LeftScrollListener(this));
				leftList.setAdapter(adapter);
				adapter.load();

				// Synchronize the lists if data exists.
				if (adapter.getItemsCount() > 0) {
					// Only when the left list has records; with an empty left list the right list
					// keeps the load above, where filterValue is still null and so filters
					// nothing.
					listSynchronizer.synchronize();
				}
			}

			// Called after both loads so the no-data image reflects whether either wheel ended
			// with no current item.
			listSynchronizer.init();

			final WheelView leftListView = (WheelView) findViewById(R.id.left_list);
			final WheelView rightListView = (WheelView) findViewById(R.id.right_list);

			DataRecord leftRecord = null;
			final int leftPosition = leftListView.getCurrentItem();
			if (leftPosition != -1) {
				final fnb.adapter.ElementAdapter adapter = (fnb.adapter.ElementAdapter) leftListView.getViewAdapter();
				if (adapter != null) {
					final ListItem item = adapter.getItem(leftPosition);
					if (item != null) {
						leftRecord = item.getRecord();
					}
				}
			}

			DataRecord rightRecord = null;
			final int rightPosition = rightListView.getCurrentItem();
			if (rightPosition != -1) {
				final fnb.adapter.ElementAdapter adapter = (fnb.adapter.ElementAdapter) rightListView.getViewAdapter();
				if (adapter != null) {
					final ListItem item = adapter.getItem(rightPosition);
					if (item != null) {
						rightRecord = item.getRecord();
					}
				}
			}
			// Gives the form its starting records (either may be null when its wheel is empty)
			// before the rows are filtered, as the scroll listeners do after each turn.
			formLayout.setRecords(leftRecord, rightRecord);
			refreshRowVisibility();

			View focus = formLayout.getFocusView();
			if (focus != null) {
				focus.requestFocus();
			}

			// Template values are applied last: for each control view, the first "control" element
			// whose "key" equals the view's KEY tag supplies the value, and an empty value leaves
			// the control unchanged.
			final TemplateElement[] controlElements = template.getElements("control");

			for (final FormControl control : formLayout.controls) {

				final View v = formLayout.findViewByControl(control);
				final String key = (String) v.getTag(R.string.KEY);

				for (final TemplateElement element : controlElements) {
					final String key2 = element.getAttribute("key");
					if (key.equals(key2)) {
						final String value = element.getAttribute("value");
						if (!StringUtils.isEmpty(value)) {
							control.setValue(v, value);
						}
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		final WheelView leftWheel = (WheelView) findViewById(R.id.left_list);
		final WheelView rightWheel = (WheelView) findViewById(R.id.right_list);

		// Positions saved by onSaveInstanceState are reapplied; a missing key keeps the wheel's
		// current position.
		if (leftWheel != null) {
			leftWheel.setCurrentItem(savedInstanceState.getInt(TAG + "-left-wheel",
					leftWheel.getCurrentItem()));
		}
		if (rightWheel != null) {
			rightWheel.setCurrentItem(savedInstanceState.getInt(TAG + "-right-wheel",
					rightWheel.getCurrentItem()));
		}
		// The form and the synchronizer exist only when onCreate had a template.
		if (formLayout != null) {
			formLayout.restoreState(savedInstanceState);

			// Synchronizing after the wheels are restored filters the right list by the restored
			// left record and keeps the right wheel on its restored record while that record is
			// still listed.
			listSynchronizer.synchronize();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		final WheelView leftWheel = (WheelView) findViewById(R.id.left_list);
		final WheelView rightWheel = (WheelView) findViewById(R.id.right_list);

		if (leftWheel != null) {
			outState.putInt(TAG + "-left-wheel", leftWheel.getCurrentItem());
		}
		if (rightWheel != null) {
			outState.putInt(TAG + "-right-wheel", rightWheel.getCurrentItem());
		}
		if (formLayout != null) {
			formLayout.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * The record of the wheel's current item, or null.
	 */
	static DataRecord selectedRecord(WheelView wheel) {
		// Null when the wheel has no adapter or the adapter returns no item for the current
		// position.
		final fnb.adapter.ElementAdapter adapter = (fnb.adapter.ElementAdapter) wheel.getViewAdapter();
		final ListItem item = adapter == null ? null : adapter.getItem(wheel.getCurrentItem());
		return item == null ? null : item.getRecord();
	}

	/**
	 * Keeps the right wheel in step with the left: it lists only the records whose filter field
	 * differs from the left record's (the same account is not offered on both sides), and stays
	 * on the record it showed (by its unique id) while that is still listed.
	 */
	static final class ListSynchronizer {
		private final TemplateTransfersViewActivity activity;
		private final WheelView left;
		private final WheelView right;
		/**
		 * Read from the left record; RightSelector checks the value against its own filter field
		 * from rightdata, which may name a different field.
		 */
		private final String filterField;

		ListSynchronizer(TemplateTransfersViewActivity activity, WheelView left, WheelView right, String idField, String filterField) {
			this.activity = activity;
			this.left = left;
			this.right = right;
			this.filterField = filterField;
		}

		/**
		 * Reloads the right list and picks its position. Example: the right wheel shows a record
		 * with id "B", and after the reload the list holds A, B, C, so the loop lands on 1. If B
		 * was filtered out, or nothing was shown, the wheel goes to 0.
		 */
		void synchronize() {
			final fnb.adapter.ElementAdapter adapter = (fnb.adapter.ElementAdapter) right.getViewAdapter();
			if (adapter == null) {
				return;
			}
			// The cast holds because onCreate gives the right adapter a RightSelector.
			final RightSelector selector = (RightSelector) adapter.selector;
			final DataRecord leftRecord = selectedRecord(left);
			// Read before load, since the reload changes which record sits at the current
			// position.
			final DataRecord shown = selectedRecord(right);
			// With no left record the filter is off (null), and the right list shows every record
			// its selector allows.
			selector.filterValue = leftRecord == null ? null : leftRecord.getValue(filterField);
			adapter.load();
			int position = 0;
			// The whole list is scanned, so a repeated unique id leaves position at the last
			// match.
			for (int i = 0; shown != null && i < adapter.getItemsCount(); i++) {
				if (StringUtils.nullToEmpty(shown.getValue(selector.uniqueIdField)).equals(adapter.getItem(i).getRecord().getValue(selector.uniqueIdField))) {
					position = i;
				}
			}
			right.setCurrentItem(position);
		}

		/**
		 * The no-data image shows while either wheel has nothing to list.
		 */
		void init() {
			final View nada = activity.findViewById(R.id.nada_image);
			final boolean empty = left.getCurrentItem() == -1 || right.getCurrentItem() == -1;
			if (nada != null) {
				nada.setVisibility(empty ? View.VISIBLE : View.GONE);
			}
		}
	}

	// the left wheel lists the records whose selector field has the selector value (all without one)
	static class LeftSelector implements fnb.adapter.ElementAdapter.Selector {
		private final String selectorField;
		private final String selectorValue;

		LeftSelector(String selectorField, String selectorValue) {
			this.selectorField = selectorField;
			this.selectorValue = selectorValue;
		}

		@Override
		public boolean select(DataRecord record) {
			// With no selector field every record passes; otherwise the record's field must equal
			// the selector value, a null value counting as "".
			return StringUtils.isEmpty(selectorField) || StringUtils.nullToEmpty(selectorValue).equals(record.getValue(selectorField));
		}
	}

	// the right wheel also leaves out the record that matches the left one (see ListSynchronizer)
	static final class RightSelector extends LeftSelector {
		final String uniqueIdField;
		private final String filterField;
		/**
		 * Set by ListSynchronizer before each load; null turns the extra filter off.
		 */
		String filterValue;

		RightSelector(String selectorField, String selectorValue, String uniqueIdField, String filterField) {
			super(selectorField, selectorValue);
			this.uniqueIdField = uniqueIdField;
			this.filterField = filterField;
		}

		@Override
		public boolean select(DataRecord record) {
			// Example: with filterValue "123", a record whose filter field holds "123" is left
			// out, and records with other values pass if the base selector accepts them.
			return super.select(record) && (filterValue == null || !filterValue.equals(record.getValue(filterField)));
		}
	}

	// a wheel turns to the record its template selects
	static class WheelSelectListener implements fnb.adapter.ElementAdapter.SelectListener {
		private final Activity activity;
		private final int wheelId;

		WheelSelectListener(Activity activity, int wheelId) {
			this.activity = activity;
			this.wheelId = wheelId;
		}

		@Override
		public void onSelected(int position) {
			((WheelView) activity.findViewById(wheelId)).setCurrentItem(position);
		}
	}

	static final class LeftSelectListener extends WheelSelectListener {
		LeftSelectListener(Activity activity) {
			super(activity, R.id.left_list);
		}
	}

	static final class RightSelectListener extends WheelSelectListener {
		RightSelectListener(Activity activity) {
			super(activity, R.id.right_list);
		}
	}

	// after a turn the form follows the selections; a turn of the left wheel first brings the right in step
	static class WheelScrollListener implements WheelView.ScrollingListener {
		private final TemplateTransfersViewActivity activity;
		private final boolean synchronize;

		WheelScrollListener(TemplateTransfersViewActivity activity, boolean synchronize) {
			this.activity = activity;
			this.synchronize = synchronize;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			if (activity.formLayout == null || activity.listSynchronizer == null) {
				return;
			}
			if (synchronize) {
				activity.listSynchronizer.synchronize();
			}
			// Both records are read after any synchronize, so the form gets the right wheel's
			// record as it stands after filtering.
			activity.formLayout.setRecords(selectedRecord((WheelView) activity.findViewById(R.id.left_list)),
					selectedRecord((WheelView) activity.findViewById(R.id.right_list)));
			activity.refreshRowVisibility();
		}
	}

	static final class LeftScrollListener extends WheelScrollListener {
		LeftScrollListener(TemplateTransfersViewActivity activity) {
			super(activity, true);
		}
	}

	static final class RightScrollListener extends WheelScrollListener {
		RightScrollListener(TemplateTransfersViewActivity activity) {
			super(activity, false);
		}
	}

	// the arrows above and below a wheel turn it back or on by one
	static class ArrowClickListener implements View.OnClickListener {
		private final WheelView wheel;
		/**
		 * -1 for the top arrows and 1 for the bottom ones, as the four subclasses set it.
		 */
		private final int step;

		ArrowClickListener(WheelView wheel, int step) {
			this.wheel = wheel;
			this.step = step;
		}

		@Override
		public void onClick(View view) {
			wheel.setCurrentItem(wheel.getCurrentItem() + step);
		}
	}

	static final class LeftArrowClickListener extends ArrowClickListener {
		LeftArrowClickListener(Activity activity, WheelView wheel) {
			super(wheel, -1);
		}
	}

	static final class LeftArrowBottomClickListener extends ArrowClickListener {
		LeftArrowBottomClickListener(Activity activity, WheelView wheel) {
			super(wheel, 1);
		}
	}

	static final class RightArrowClickListener extends ArrowClickListener {
		RightArrowClickListener(Activity activity, WheelView wheel) {
			super(wheel, -1);
		}
	}

	static final class RightArrowBottomClickListener extends ArrowClickListener {
		RightArrowBottomClickListener(Activity activity, WheelView wheel) {
			super(wheel, 1);
		}
	}
}
