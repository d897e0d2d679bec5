package za.co.selvevo.connect.itt.gui.widget.graph.shares;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.entity.ActionData;
import za.co.selvevo.connect.itt.entity.Template;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Holds the state switched by the range buttons and turns data-manager items into graph points for
 * graphImage.
 */
public class Graph extends RelativeLayout implements GraphListener {
	private static final String TAG = Graph.class.getSimpleName();

	public GraphImage graphImage; // This is the actual graph
	public String type; // This is the type used for requesting dayGraphPoints or historyGraphPoints.
	public String uiId; // This is the uiId used for requesting dayGraphPoints or historyGraphPoints.
	public String parentId; // This is the parentId used for requesting dayGraphPoints or historyGraphPoints.
	public Activity activity; // Activity of this class.

	public Context context; // Context of this class, used to retrieve resources for the time range buttons.
	/**
	 * These flags let later range taps rebuild from already fetched items instead of requesting
	 * again.
	 */
	boolean dayPointsLoaded = false; // Whether the day graphPoints have already been retrieved for the graph.
	boolean historyPointsLoaded = false; // Whether the history graphPoints have already been retrieved for the graph.

	public Template.TemplateElement firstXElement; // This is the first x axis element from the current graph template.
	public Template.TemplateElement firstYElement; // This is the first y axis element from the current graph template.
	public Template.TemplateElement secondXElement; // This is the second x axis element from the current graph template.
	public Template.TemplateElement secondYElement; // This is the second y axis element from the current graph template.

	public Template.TemplateElement dayElement; // This is the day element from the current graph template
	public Template.TemplateElement historyElement; // This is the history element from the current graph template.

	public View placeholderView;
	public boolean loaded;
	public ProgressHandler progress; // This is the progress handler.
	public boolean hasData; // Whether there are graphPoints to be displayed on the graph.
	public boolean useFirstSeries; // If the time range of the selected series is for the first series or not.
	public View selectedButton; // What time range button is selected (either Day, 1 Month, 6 Months, 1 Year or 5 Years).
	public int variance;

	public View.OnClickListener clickListener = new RangeClickListener(this);

	View progressLayout;

	public Graph(Context context) {
		super(context);
		this.context = context;
	}

	public Graph(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Asks dataManager for items of the current type, parent and uiId. The loaded flags are set
	 * only later, by loadPoints.
	 */
	public final void reload() {
		progress.showProgress();
		((FNBApp)activity.getApplication()).dataManager.requestItems(type, parentId, uiId);
	}

	/**
	 * graphPtType is the item type read from dataManager. Only items whose "parent" equals
	 * parentId are kept. Axis attribute names come from the first or second series' "value"
	 * properties. activity, progress, graphImage and the selected series' axis elements must
	 * already be set.
	 */
	public final void loadPoints(String graphPtType) {
        progress.showProgress();
		List<ActionData> points = ((FNBApp)activity.getApplication()).dataManager.getItems(graphPtType);
		List<GraphPoint> graphPoints = new ArrayList<>();
		// With nothing to show, the loaded flags stay false, so the next tap requests again.
		if (points == null || points.isEmpty()) {
			progress.showEmpty();
			progress.hideProgress();
			return;
		}
		for (int i = 0; i < points.size(); i++) {
			String xLabel = useFirstSeries ? firstXElement.getProperty("value") : secondXElement.getProperty("value");
			String yLabel = useFirstSeries ? firstYElement.getProperty("value") : secondYElement.getProperty("value");
			ActionData graphPoint = points.get(i);
			String grParent = graphPoint.getString("parent", null);
			if (!StringUtils.isEmpty(grParent) && grParent.equals(parentId)) {
				String grId = graphPoint.getString("id", null);
				String xVal = graphPoint.getString(xLabel, "");
				String yVal = graphPoint.getString(yLabel, "");
				GraphPoint gPoint = new GraphPoint(grId, grParent, xVal, yVal, graphPoint.attributes);
				graphPoints.add(gPoint);
			}
		}
		// Progress is not hidden on success. onRefresh hides it once hasData is true.
		if (!graphPoints.isEmpty()) {
			hasData = true;
			progress.showContent();
			// The variance is set before the points.
			graphImage.setGraphVariance(variance);
			if (!graphPoints.isEmpty()) {
				if (useFirstSeries) {
					graphImage.setPoints(graphPoints, firstXElement, firstYElement);
				} else {
					graphImage.setPoints(graphPoints, secondXElement, secondYElement);
				}
			}
			// Only these two type names mark data as loaded. Other types are drawn but not cached.
			if ("historygraphpoint".equals(graphPtType)) {
				historyPointsLoaded = true;
			}
			if ("graphpoint".equals(graphPtType)) {
				dayPointsLoaded = true;
			}
		} else {
			progress.showEmpty();
			progress.hideProgress();
		}
	}

	@Override
	public final void onRefresh() {
		if (hasData) {
            progress.hideProgress();
        }
	}

	public void setProgressLayout(View progressLayout) {
		this.progressLayout = progressLayout;
	}
}
