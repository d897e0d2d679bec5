/*
 * Builds a goal chart panel with a heading, text, a label/value pair and a horizontal bar made of
 * weighted LinearLayout children. Only the first chart child is read, and the bar is drawn only
 * when that child has exactly two chartitem children. The two values are ordered so the larger one
 * is primary, then shown as up to three segments on a 0–100 scale: the smaller value, the gap up
 * to the larger value, and the fill up to 100. Each segment is followed by a white spacer.
 */
package app.overview;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class GoalChartPanel extends BasePanel {
	private static final String TAG = PieChartPanel.class.getSimpleName();
	
	/**
	 * Horizontal space between items
	 */
	private static View createSpacer(final Activity activity) {
		// Zero width with weight 0.5, so each spacer takes a half share of the spare width
		// alongside the bar weights.
		final int dimension = (int) activity.getResources().getDimension(R.dimen.overview_panel_goal_chart_spacer_height);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dimension);
		params.weight = .5f;
		
		final LinearLayout spacer = new LinearLayout(activity);
		spacer.setBackgroundColor(Color.WHITE);
		spacer.setLayoutParams(params);
		
		return spacer;
	}
	
	private static View createBarItem(final LayoutInflater inflater, final GoalBarItem item) {
		// Inflated without a parent, so its layout params are set explicitly below. A width of 0
		// lets the weight alone decide how wide it is.
		final LinearLayout chartItem = (LinearLayout) inflater.inflate(R.layout.overview_panel_goal_chart_item, null);
		
		((TextView) chartItem.findViewById(R.id.label1)).setText(item.label1);
		((TextView) chartItem.findViewById(R.id.label2)).setText(item.label2);
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = item.weight;
		
		chartItem.setLayoutParams(params);
		// Set the color of the bar item
		chartItem.findViewById(R.id.chart_item_bar).setBackgroundColor(item.color);
		
		return chartItem;
	}
	
	private static Integer parseColorOrDefault(final Activity activity, final String color) {
		// Starts from R.color.lightgray and keeps that colour if Color.parseColor throws for any
		// reason.
		Integer fillColor = ContextCompat.getColor(activity, R.color.lightgray);
		
		try {
			fillColor = Color.parseColor(color);
		} catch (Exception ignored) {
			/* Something went wrong parsing the color */
		}
		
		return fillColor;
	}
	
	@Override
	public final View createView(final Activity activity, final ViewGroup parent, final XmlTag chartPanelTag) {
		final ViewGroup chartPanel = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.overview_panel_goal_chart, parent, false);
		applyCommonAttributes(activity, chartPanelTag, chartPanel);
		
		final String heading = chartPanelTag.getAttribute("heading");
		final String text = chartPanelTag.getAttribute("text");
		final String label1 = chartPanelTag.getAttribute("label1");
		final String value1 = chartPanelTag.getAttribute("value1");
		
		((TextView) chartPanel.findViewById(R.id.heading)).setText(heading);
		((TextView) chartPanel.findViewById(R.id.text)).setText(text);
		((TextView) chartPanel.findViewById(R.id.label1)).setText(label1);
		((TextView) chartPanel.findViewById(R.id.value1)).setText(value1);
		
		final List<XmlTag> chartNodes = chartPanelTag.getChildren("chart");
		if(chartNodes.size() > 0) {
			// Only the first chart node is used
			final XmlTag chartTag = chartNodes.get(0);
			
			final String max = chartTag.getAttribute("max");
			final String min = chartTag.getAttribute("min");
			final String fillColor = chartTag.getAttribute("fillcolor");
			
			((TextView) chartPanel.findViewById(R.id.minLabel)).setText(min);
			
			final List<XmlTag> chartItemTags = chartTag.getChildren("chartitem");
			final LayoutInflater inflater = LayoutInflater.from(activity);
			
			if(chartItemTags.size() == 2) { // We should have 2 items per chart
				final LinearLayout container = (LinearLayout) chartPanel.findViewById(R.id.chartContainer);
				XmlTag primaryTag = chartItemTags.get(0);
				XmlTag competitorTag = chartItemTags.get(1);
				// Parse the values
				float primary = StringUtils.parseFloat(primaryTag.getAttribute("value"));
				float competitor = StringUtils.parseFloat(competitorTag.getAttribute("value"));
				
				// Swap, if needed, so that the primary item holds the larger value
				if(!(primary > competitor)) {
					// primary <= competitor, swap
					final XmlTag tempTag = primaryTag;
					primaryTag = competitorTag;
					competitorTag = tempTag;
					
					final float temp = primary;
					primary = competitor;
					competitor = temp;
				}
				
				container.addView(createSpacer(activity));
				// This first bar is built from competitorTag, which after the swap holds the
				// smaller value.
				final GoalBarItem smallerBarItem = new GoalBarItem();
				smallerBarItem.color = parseColorOrDefault(activity, competitorTag.getAttribute("color"));
				smallerBarItem.label1 = competitorTag.getAttribute("label1");
				smallerBarItem.label2 = competitorTag.getAttribute("label2");
				// Example: values 30 and 70 are swapped to primary 70 and competitor 30. The
				// weights become 30, then 70 − 30 = 40, then 100 − 70 = 30, so the segments end at
				// 30, 70 and 100.
				smallerBarItem.weight = competitor;
				// A segment with an empty label1 is skipped together with its spacer, and the
				// remaining segments share the width by their own weights.
				if(!TextUtils.isEmpty(smallerBarItem.label1)) {
					container.addView(createBarItem(inflater, smallerBarItem));
					container.addView(createSpacer(activity));
				}
				
				final GoalBarItem largerBarItem = new GoalBarItem();
				largerBarItem.color = parseColorOrDefault(activity, primaryTag.getAttribute("color"));
				largerBarItem.label1 = primaryTag.getAttribute("label1");
				largerBarItem.label2 = primaryTag.getAttribute("label2");
				largerBarItem.weight = primary - smallerBarItem.weight;
				if(!TextUtils.isEmpty(largerBarItem.label1)) {
					container.addView(createBarItem(inflater, largerBarItem));
					container.addView(createSpacer(activity));
				}
				
				// Fill bar
				final GoalBarItem fillChartItem = new GoalBarItem();
				fillChartItem.color = parseColorOrDefault(activity, fillColor);
				// The chart's max is shown as the fill segment's label1, so a missing max leaves
				// out the fill segment.
				fillChartItem.label1 = max;
				fillChartItem.label2 = "";
				fillChartItem.weight = 100 - primary;
				if(!TextUtils.isEmpty(fillChartItem.label1)) {
					container.addView(createBarItem(inflater, fillChartItem));
					container.addView(createSpacer(activity));
				}
			}
		}
		
		return chartPanel;
	}

	/**
	 * One bar of the goal chart: its colour, its two labels and its share of the width.
	 */
	static final class GoalBarItem {
		Integer color;
		String label1;
		String label2;
		float weight;
	}
}
