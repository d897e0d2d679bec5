/*
 * Shows a graph screen whose layout comes from the constructor, switching between the graph and a
 * no-data panel. onCreate hides the action bar and sets the title. onResume shows progress and
 * passes the template, the button container and this activity as the callback to Graph.setup. The
 * graph then calls back showProgress, hideProgress, showNoData and showGraph. onListUpdated passes
 * point events to the graph and records that data arrived, which decides whether a later
 * "nomoredata" event shows the no-data panel.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.NoData;
import za.co.selvevo.connect.ghana.gui.widget.graph.Graph;
import za.co.selvevo.connect.ghana.gui.widget.graph.GraphCallback;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateGraphLandscapeViewActivity extends ZoneActivity implements GraphCallback {

	private static final String TAG = TemplateGraphLandscapeViewActivity.class.getSimpleName();
	/**
	 * Set by the first point event and never cleared here, so a later "nomoredata" does not
	 * replace a drawn graph with the no-data panel.
	 */
	boolean hasGraphData = false;
	private int layoutId;

	/**
	 * The no-argument form uses the share graph layout; getLayoutId returns whichever id was
	 * given.
	 */
	public TemplateGraphLandscapeViewActivity() {
		this(R.layout.zone_template_share_graph);
	}

	public TemplateGraphLandscapeViewActivity(int layoutId) {
		super();
		this.layoutId = layoutId;
	}

	@Override
	public final void showNoData() {
		NoData data = template.getNoData();
		findViewById(R.id.graph).setVisibility(View.GONE);
		findViewById(R.id.nada).setVisibility(View.VISIBLE);
		ImageView nadaImage = (ImageView) findViewById(R.id.nada_image);
		TextView nadaMessage = (TextView) findViewById(R.id.nada_message);
		// The message starts as the system error string and is replaced only by non-empty
		// configured no-data text.
		String message = getString(R.string.syserr);
		if (!StringUtils.isEmpty(data.text)) {
			message = data.text;
		}
		if (null != message) {
			nadaMessage.setText(message);
		}
		loadImage(nadaImage, data.iconId);
	}

	@Override
	public final void showGraph() {
		findViewById(R.id.graph).setVisibility(View.VISIBLE);
		findViewById(R.id.nada).setVisibility(View.GONE);
	}

	@Override
	protected final void onListUpdated(String[] eventList) {
		super.onListUpdated(eventList);
		if (null != eventList) {
			for (String event : eventList) {

				// Looked up for each event; a layout without R.id.graph would fail only when a
				// point event is cast or loaded.
				Graph graph = (Graph) findViewById(R.id.graph);

				if ("graphpoint".equals(event) || "historygraphpoint".equals(event)) {
					graph.loadPoints(event);
					hasGraphData = true;
				} else if ("nomoredata".equals(event) && hasGraphData == false) {
					showNoData();
					hideProgress();
				}
			}
		}
	}

	@Override
	protected final int getLayoutId() {
		return layoutId;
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
	public final void showProgress() {
		showLoading();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBarController.getInstance().hide();

		// Falls back to R.string.title when the template has no title text.
		String titleText = template.getValueOr("title", "text", getString(R.string.title));
		((TextView) findViewById(R.id.title)).setText(titleText);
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

		// Progress is shown on every resume and hidden again once the points are drawn or when
		// there is no data.
		showProgress();

		View buttonsLayout = findViewById(R.id.buttonContainer);

		Graph graph = (Graph) findViewById(R.id.graph);
		// This activity is passed as the graph callback, so showProgress, hideProgress, showNoData
		// and showGraph come back here.
		graph.setup(template, buttonsLayout, this, this);
	}

	@Override
	public final void hideProgress() {
		hideLoading();
	}

}
