/*
 * Shows a line graph of intraday or historical points and switches between them with period
 * buttons found in the parent layout. setup reads the source and axis elements from a template,
 * wires the buttons, creates the GraphImage and requests the first download. loadPoints turns
 * stored records whose parent matches the current source into GraphPoints and hands them to the
 * image. The type, uiid, parent, variance and dailyMode fields are shared state that showDaily,
 * showHistory, loadData and loadPoints all read, so setup must run before any click or loadPoints
 * call.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class Graph extends RelativeLayout implements GraphListener {

	private static final String TAG = Graph.class.getSimpleName();

	/**
	 * Set by setup: true when the graph source has a non-empty uiid, which decides whether the
	 * graph starts on daily data or on five-year history.
	 */
	private boolean hasDailyData;
	/**
	 * Becomes true once loadPoints has built at least one point; onRefresh hides the progress
	 * indicator only after that.
	 */
	private boolean hasData;

	private GraphImage graphImage;

	GraphCallback callback;

	private Activity activity;
	private View parentView;

	GraphVariance variance;
	Context context;
	String parent;
	String uiid;
	String type;
	Template.TemplateElement graphSource;
	Template.TemplateElement historySource;
	private Template.TemplateElement xAxisElement;
	private Template.TemplateElement yAxisElement;
	private Template.TemplateElement historyXAxisElement;
	private Template.TemplateElement historyYAxisElement;
	boolean dailyMode;
	/**
	 * The period button currently highlighted; setup starts it as the interDay button.
	 */
	View selectedButton;
	/**
	 * Set by loadPoints after the first non-empty build for each object type, so later clicks
	 * reuse stored records instead of requesting them again.
	 */
	boolean intraDayLoaded = false;
	boolean historyLoaded = false;
	View progressLayout;

	public Graph(final Context context) {
		super(context);
		this.context = context;
	}

	public Graph(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	final private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Clicks on views without a parent are ignored.
			if (v != null && v.getParent() != null) {
				selectButton(v);

				// Each history id chooses its variance and interDay returns to daily data; any
				// other id only changes the highlight.
				switch (v.getId()) {

					case R.id.oneMonth:
						showHistory(GraphVariance.MONTHLY);
						break;
					case R.id.sixMonths:
						showHistory(GraphVariance.SEMI_YEARLY);
						break;
					case R.id.oneYear:
						showHistory(GraphVariance.YEARLY);
						break;

					case R.id.fiveYears:
						showHistory(GraphVariance.FIVE_YEAR);
						break;
					case R.id.interDay:
						showDaily(GraphVariance.DAILY);
						break;
				}
			}
		}
	};

	/**
	 * Only one button is highlighted at a time: the previous one gets gray text, the new one teal,
	 * and the progress layout, if set, becomes visible.
	 */
	private void selectButton(final View button) {
		if (selectedButton != null) {
			selectedButton.setSelected(false);
			((Button) selectedButton).setTextColor(context.getResources().getColor(R.color.text_color_gray));
		}
		button.setSelected(true);
		selectedButton = button;
		selectedButton.setSelected(true);
		((Button) selectedButton).setTextColor(context.getResources().getColor(R.color.text_teal));
		if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Points type, uiid and parent at the graph source so loadData and loadPoints work on daily
	 * data; does nothing if the template had no graphsource.
	 */
	private void showDaily(final GraphVariance variance) {
		if (graphSource != null) {
			this.variance = variance;
			type = graphSource.getAttribute("type");
			uiid = graphSource.getAttribute("uiid");
			parent = graphSource.getAttribute("parent");
			dailyMode = true;
			// Download only the first time; afterwards use the stored points
			if (!intraDayLoaded) {
				loadData();
			} else {
				loadPoints("graphpoint");
			}
		}
	}

	/**
	 * Same as showDaily but for the history source and the historygraphpoint records; does nothing
	 * if the template had no history_graphsource.
	 */
	private void showHistory(final GraphVariance variance) {
		if (historySource != null) {
			this.variance = variance;
			type = historySource.getAttribute("type");
			uiid = historySource.getAttribute("uiid");
			parent = historySource.getAttribute("parent");
			dailyMode = false;
			// Download only the first time; afterwards use the stored points
			if (!historyLoaded) {
				loadData();
			} else {
				loadPoints("historygraphpoint");
			}
		}
	}

	/**
	 * Asks the application's data handler for records of the current type, parent and uiid; the
	 * activity's application must be an FNBZone or the cast throws. This method builds no points
	 * itself.
	 */
	final void loadData() {
		callback.showProgress();
		final FNBZone fnbZone = (FNBZone) activity.getApplication();
		fnbZone.getDataHandler().requestData(type, parent, uiid);
	}

	// Public ===========================================================================================
	public final View setup(final Template template, final View parentView, final Activity activity, final GraphCallback callback) {
		// When template is null, returns this view without wiring anything.
		if (template != null) {
			graphSource = template.getElement("graphsource");
			this.parentView = parentView;
			hasData = false;

			xAxisElement = template.getElement("xaxis");
			yAxisElement = template.getElement("yaxis");

			historySource = template.getElement("history_graphsource");
			historyXAxisElement = template.getElement("history_xaxis");
			historyYAxisElement = template.getElement("history_yaxis");

			this.activity = activity;
			this.callback = callback;

			if (selectedButton != null) {
				selectedButton.setSelected(false);
			}

			final ArrayList<GraphPoint> pointSet = new ArrayList<GraphPoint>();

			// The parent view must be a RelativeLayout holding the interDay, oneMonth, sixMonths,
			// oneYear and fiveYears buttons.
			final RelativeLayout relativeLayout = (RelativeLayout) this.parentView;

			selectedButton = relativeLayout.findViewById(R.id.interDay);
			selectedButton.setOnClickListener(clickListener);
			selectedButton.setSelected(true);

			// Hide history buttons when the history source has no uiid
			if ((historySource != null) && (StringUtils.isEmpty(historySource.getAttribute("uiid")))) {
				relativeLayout.findViewById(R.id.oneMonth).setVisibility(View.GONE);
				relativeLayout.findViewById(R.id.sixMonths).setVisibility(View.GONE);
				relativeLayout.findViewById(R.id.oneYear).setVisibility(View.GONE);
				relativeLayout.findViewById(R.id.fiveYears).setVisibility(View.GONE);
			}

			// Hide the daily button when the graph source has no uiid
			if (graphSource != null) {
				if (!StringUtils.isEmpty(graphSource.getAttribute("uiid"))) {
					hasDailyData = true;
				} else {
					relativeLayout.findViewById(R.id.interDay).setVisibility(View.GONE);
					hasDailyData = false;
				}
			} else {
				hasDailyData = false;
			}

			// interDay got its listener above; the four history buttons are wired here even when
			// hidden.
			relativeLayout.findViewById(R.id.oneMonth).setOnClickListener(clickListener);
			relativeLayout.findViewById(R.id.sixMonths).setOnClickListener(clickListener);
			relativeLayout.findViewById(R.id.oneYear).setOnClickListener(clickListener);
			relativeLayout.findViewById(R.id.fiveYears).setOnClickListener(clickListener);

			this.callback.showProgress();
			// Daily data takes priority: with a daily uiid the graph starts in DAILY mode on the
			// daily axes, otherwise in FIVE_YEAR mode on the history axes. The image starts with
			// an empty list until setData fills it.
			if (hasDailyData) {
				variance = GraphVariance.DAILY;
				type = graphSource.getAttribute("type");
				uiid = graphSource.getAttribute("uiid");
				parent = graphSource.getAttribute("parent");
				dailyMode = true;
				graphImage = new GraphImage(context, pointSet, variance, xAxisElement, yAxisElement, this);
			} else {
				variance = GraphVariance.FIVE_YEAR;
				type = historySource.getAttribute("type");
				uiid = historySource.getAttribute("uiid");
				parent = historySource.getAttribute("parent");
				dailyMode = false;
				graphImage = new GraphImage(context, pointSet, variance, historyXAxisElement, historyYAxisElement, this);
			}
			addView(graphImage);
			loadData();
		}
		return this;
	}

	@Override
	public final void onRefresh() {
		// Called by GraphImage each time it stores a new bitmap, including the empty render after
		// the first layout, so the progress indicator stays until real points exist.
		if (hasData) {
			callback.hideProgress();
		}
	}

	/**
	 * showDaily and showHistory call this with graphpoint or historygraphpoint once that type has
	 * been loaded.
	 */
	public final void loadPoints(final String objectType) {
		callback.showProgress();
		final FNBZone fnbZone = (FNBZone) activity.getApplication();
		final List<DataRecord> records = fnbZone.getDataHandler().getRecords(objectType);

		// Create the graph points
		String dateKey;
		String valueKey;

		final List<GraphPoint> graphPoints = new ArrayList<GraphPoint>();

		if (records != null && !records.isEmpty()) {
			for (int i = 0; i < records.size(); i++) {
				// The axis elements' value attributes name the record keys for date and value; if
				// the x axis value is date, each point's date comes from the record's date entry.
				dateKey = this.dailyMode ? xAxisElement.getAttribute("value") : historyXAxisElement.getAttribute("value");
				valueKey = this.dailyMode ? yAxisElement.getAttribute("value") : historyYAxisElement.getAttribute("value");

				final DataRecord dataRecord = records.get(i);
				final String recordParent = dataRecord.getValue("parent", null);

				// Only records whose parent equals the current source's parent become points;
				// records with no parent are skipped, and a missing date or value becomes an empty
				// string.
				if (!StringUtils.isEmpty(recordParent)) {
					if (recordParent.equals(parent)) {
						final String id = dataRecord.getValue("id", null);
						final String date = dataRecord.getValue(dateKey, "");
						final String value = dataRecord.getValue(valueKey, "");
						graphPoints.add(new GraphPoint(id, recordParent, date, value, dataRecord.getLastUpdated()));
					}
				}
			}
		}
		// Show graph if points; otherwise show error
		if (graphPoints == null || graphPoints.isEmpty()) {
			// With no matching records the no-data view is shown and the loaded flags stay
			// unchanged, so the next click on that period requests data again.
			callback.showNoData();
			callback.hideProgress();
		} else {
			hasData = true;
			callback.showGraph();
			// The variance must be set before setData, because setData renders at once with the
			// stored variance.
			graphImage.setGraphVariance(variance);
			if (!graphPoints.isEmpty()) {
				if (dailyMode) {
					graphImage.setData(graphPoints, xAxisElement, yAxisElement);
				} else {
					graphImage.setData(graphPoints, historyXAxisElement, historyYAxisElement);
				}
			}
			// Update tracking flags to indicate data has been loaded
			if ("historygraphpoint".equals(objectType)) {
				historyLoaded = true;

			}
			if ("graphpoint".equals(objectType)) {
				intraDayLoaded = true;
			}
		}
	}

	public void setProgressLayout(final View progressLayout) {
		this.progressLayout = progressLayout;
	}
}
