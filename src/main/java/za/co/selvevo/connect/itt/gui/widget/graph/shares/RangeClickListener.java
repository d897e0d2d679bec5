/*
 * Handles taps on a graph's time-range buttons. Each of the five known buttons runs the same
 * steps: restore the previous button to gray, mark the tapped one teal and remember it, and show
 * the progress layout. It then points the Graph's request fields at the day or history element,
 * picks the series and variance, and either requests points with reload or draws cached ones with
 * loadPoints. All state lives on the shared Graph.
 */
package za.co.selvevo.connect.itt.gui.widget.graph.shares;

import android.view.View;
import android.widget.Button;

import za.co.selvevo.connect.ghana.R;

final class RangeClickListener implements View.OnClickListener {

    final Graph graph;

	RangeClickListener(Graph graph) {
		this.graph = graph;
	}

	@Override
	public final void onClick(View view) {
		int viewId = view.getId();
		// Progress shows for every tap, including a view id that matches no case, which then
		// changes nothing else.
		graph.progress.showProgress();

		switch (viewId) {
			case R.id.interDay:
				// The previously chosen button is reset first; it and the tapped view must both be
				// Buttons for the text colour casts.
				if (graph.selectedButton != null) {
					graph.selectedButton.setSelected(false);
					((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_color_gray));
				}
				view.setSelected(true);
				// Stored so the next tap can reset this button.
				graph.selectedButton = view;
				graph.selectedButton.setSelected(true);
				((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_teal));
                if (graph.progressLayout != null) {
                    graph.progressLayout.setVisibility(View.VISIBLE);
                }
				// Without a day element only the button state changes and no points are requested.
				if (graph.dayElement != null) {
					graph.variance = TimeRange.INTER_DAY;
					graph.type = graph.dayElement.getProperty("type");
					graph.uiId = graph.dayElement.getProperty("uiid");
					graph.parentId = graph.dayElement.getProperty("parent");
					graph.useFirstSeries = true;
					// Graph.loadPoints sets dayPointsLoaded only after drawing "graphpoint" data,
					// so until then the tap calls reload, which requests items with the type,
					// parentId and uiId set just above; they must be assigned before the call.
					if (!graph.dayPointsLoaded) {
						graph.reload();
					} else {
						graph.loadPoints("graphpoint");
					}
				}
				break;
			case R.id.oneMonth:
				if (graph.selectedButton != null) {
					graph.selectedButton.setSelected(false);
					((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_color_gray));
				}
				view.setSelected(true);
				graph.selectedButton = view;
				graph.selectedButton.setSelected(true);
				((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_teal));
                if (graph.progressLayout != null) {
                    graph.progressLayout.setVisibility(View.VISIBLE);
                }
				// The four history ranges share historyElement and differ only in variance, so
				// once history points have loaded, switching among them redraws cached data with a
				// new variance instead of requesting again.
				if (graph.historyElement != null) {
					graph.variance = TimeRange.ONE_MONTH;
					graph.type = graph.historyElement.getProperty("type");
					graph.uiId = graph.historyElement.getProperty("uiid");
					graph.parentId = graph.historyElement.getProperty("parent");
					// False makes loadPoints build the points from the second x and y elements.
					graph.useFirstSeries = false;

					if (!graph.historyPointsLoaded) {
						graph.reload();
					} else {
						graph.loadPoints("historygraphpoint");
					}
				}
				break;
			case R.id.sixMonths:
				if (graph.selectedButton != null) {
					graph.selectedButton.setSelected(false);
					((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_color_gray));
				}
				view.setSelected(true);
				graph.selectedButton = view;
				graph.selectedButton.setSelected(true);
				((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_teal));
                if (graph.progressLayout != null) {
                    graph.progressLayout.setVisibility(View.VISIBLE);
                }
				if (graph.historyElement != null) {
					// Same history flow as one month, with the six-month variance.
					graph.variance = TimeRange.SIX_MONTHS;
					graph.type = graph.historyElement.getProperty("type");
					graph.uiId = graph.historyElement.getProperty("uiid");
					graph.parentId = graph.historyElement.getProperty("parent");
					graph.useFirstSeries = false;

					if (!graph.historyPointsLoaded) {
						graph.reload();
					} else {
						graph.loadPoints("historygraphpoint");
					}
				}
				break;
			case R.id.oneYear:
				if (graph.selectedButton != null) {
					graph.selectedButton.setSelected(false);
					((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_color_gray));
				}
				view.setSelected(true);
				graph.selectedButton = view;
				graph.selectedButton.setSelected(true);
				((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_teal));
                if (graph.progressLayout != null) {
                    graph.progressLayout.setVisibility(View.VISIBLE);
                }
				if (graph.historyElement != null) {
					// Same history flow, with the one-year variance.
					graph.variance = TimeRange.ONE_YEAR;
					graph.type = graph.historyElement.getProperty("type");
					graph.uiId = graph.historyElement.getProperty("uiid");
					graph.parentId = graph.historyElement.getProperty("parent");
					graph.useFirstSeries = false;

					if (!graph.historyPointsLoaded) {
						graph.reload();
					} else {
						graph.loadPoints("historygraphpoint");
					}
				}
				break;
			case R.id.fiveYears:
				if (graph.selectedButton != null) {
					graph.selectedButton.setSelected(false);
					((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_color_gray));
				}
				view.setSelected(true);
				graph.selectedButton = view;
				graph.selectedButton.setSelected(true);
				((Button) graph.selectedButton).setTextColor(graph.context.getResources().getColor(R.color.text_teal));
                if (graph.progressLayout != null) {
                    graph.progressLayout.setVisibility(View.VISIBLE);
                }
				if (graph.historyElement != null) {
					// Same history flow, with the five-year variance.
					graph.variance = TimeRange.FIVE_YEARS;
					graph.type = graph.historyElement.getProperty("type");
					graph.uiId = graph.historyElement.getProperty("uiid");
					graph.parentId = graph.historyElement.getProperty("parent");
					graph.useFirstSeries = false;

					if (!graph.historyPointsLoaded) {
						graph.reload();
					} else {
						graph.loadPoints("historygraphpoint");
					}
				}
				break;
		}
	}
}
