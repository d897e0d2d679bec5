package app.overview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class PieChartPanel extends BasePanel {

    private static final String TAG = PieChartPanel.class.getSimpleName();

    @Override
    public View createView(Activity activity, ViewGroup placementView, XmlTag item) {


        //Inflate the panel layout and get the reference to the view
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        ViewGroup panelLayout= (ViewGroup) layoutInflater.inflate(R.layout.overview_panel_two_chart, placementView, false);

        View pieChartContainer = panelLayout.findViewById(R.id.pie_chart_container);
        LinearLayout labelLayoutOne = (LinearLayout) panelLayout.findViewById(R.id.label_layout_one);
        LinearLayout labelLayoutTwo = (LinearLayout) panelLayout.findViewById(R.id.label_layout_two);

        //Add a action to the panel, if defined
        setupAction(activity, item, panelLayout);

        int paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.overview_panel_padding_left);
        int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.overview_panel_padding_right);

        // The 9dp offset is taken off both side paddings of the chart container.
        int leftOffset = StringUtils.dpToPx(activity, 9);

        String height = item.getAttribute("height");
        if (height != null){
            if (height.equals("auto")){
                int labelOffset;
                int measuredWidth;
                Display display;
                DisplayMetrics displayMetrics;

                display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                measuredWidth = displayMetrics.widthPixels;

                // In "auto" mode the chart area is half the screen width high. For a 1080px-wide
                // screen it is 540px high, labelOffset is 108, and each label is 540 -
                // paddingLeft - 108 wide.
                int halfWidth = measuredWidth / 2;
                pieChartContainer.getLayoutParams().height= halfWidth;

                labelOffset = (int) (measuredWidth * 0.1);

                labelLayoutOne.getLayoutParams().width =halfWidth - paddingLeft - labelOffset;
                labelLayoutTwo.getLayoutParams().width =halfWidth - paddingLeft - labelOffset;
            }
        }


        //Adjust the chart container's horizontal padding
        pieChartContainer.setPadding(paddingLeft-leftOffset, pieChartContainer.getPaddingTop(), paddingRight -leftOffset, pieChartContainer.getPaddingBottom());

        //Check child nodes for chart tags
        for (XmlTag child: item.getChildren("chart")) {

            //Get child nodes for chart item tags
            List<XmlTag> childNodes = child.getChildren("chartitem");

            //Entries hold the chart values, each with an empty label
            ArrayList<PieEntry> entries = new ArrayList<>();
            ArrayList<String> entryLabels = new ArrayList<>();

            //Each value/entry and associated has its own color
            ArrayList<Integer> chartColors = new ArrayList<Integer>();

            // After the loop, largestValue holds the largest positive value and leastValue the least.
            // Both stay at their start values when no value is positive, which leaves proportion
            // at 0.
            float largestValue = Float.MIN_VALUE;
            float leastValue = Float.MAX_VALUE;
            float proportion = 0.0f;

            //Check to see how many children we have
            if (childNodes.size() >0) {

                //Iterate through the nodes
                for (int j=0; j <childNodes.size(); j++) {

                    //Get the child and extract the values and colors
                    XmlTag chartData = childNodes.get(j);
                    String value = chartData.getAttribute("value");
                    String color = chartData.getAttribute("color");

                    // Items whose value is zero or negative are skipped and get neither an entry
                    // nor a colour.
                    Float result = StringUtils.parseFloat(value);
                    if (result >0){
                        // j is the item's position among all chartitem nodes, not among the kept
                        // entries.
                        PieEntry pieEntry = new PieEntry(result, j);
                        entries.add(pieEntry);
                        entryLabels.add("");

                        //Add color
                        if (!TextUtils.isEmpty(color)) {
                            // A positive item without a colour adds an entry but no colour, so the
                            // colour list can be shorter than the entry list.
                            chartColors.add(Color.parseColor(color));
                        }

                        if (result > largestValue) {
                            largestValue = result;
                        }
                        if (result < leastValue){
                            leastValue = result;
                        }
                    }
                }
                if (largestValue != Float.MIN_VALUE && leastValue != Float.MAX_VALUE ){
                    // Proportion is the least value as a percentage of the largest. Values 5 and
                    // 200 give 2.5, and a single value gives 100.
                    proportion = (leastValue / largestValue) * 100;
                }
            }

            //If no colors defined, set a default one
            if (chartColors.size() == 0) {
                // When no positive item carried a colour, one filler entry of 1.0 in the no-data
                // colour is added so the chart still draws a full ring.
                entries.add(new PieEntry(1.0f, 0));
                entryLabels.add("");
                chartColors.add(ContextCompat.getColor(activity, R.color.overview_pie_chart_no_data));
                //Fill the pie chart so it appears as one single block of no_data color
            }

            // create a dataset and give it entries
            PieDataSet pieDataSet = new PieDataSet(entries, "");
            // The 1px gap between slices is drawn only when the least slice is more than 1% of the
            // largest.
            pieDataSet.setSliceSpace(proportion > 1 ? 1.0f : 0.0f);
            pieDataSet.setSelectionShift(10f);
            pieDataSet.setColors(chartColors);
            pieDataSet.setDrawValues(false);

            PieData pieData = new PieData(pieDataSet);
            pieData.setDrawValues(false); //hide annotated values

            String chartIndex = child.getAttribute("index");
            // A chart without an index is built but never shown. Only index "1" or "2" selects its
            // views.
            if (chartIndex!=null) {

                PieChart chart = null;
                TextView firstLabelView = null;
                TextView secondLabelView = null;
                View labelLayoutView = null;

                //Fetch required views/components
                if (chartIndex.equals("1")) {
                    chart = (PieChart) panelLayout.findViewById(R.id.pie_chart_one);
                    firstLabelView = (TextView) panelLayout.findViewById(R.id.label_chart_one_1);
                    secondLabelView =  (TextView) panelLayout.findViewById(R.id.label_chart_one_2);
                    labelLayoutView = panelLayout.findViewById(R.id.label_layout_one);
                } else if (chartIndex.equals("2")) {
                    chart =  (PieChart) panelLayout.findViewById(R.id.pie_chart_two);
                    firstLabelView = (TextView) panelLayout.findViewById(R.id.label_chart_two_1);
                    secondLabelView =  (TextView) panelLayout.findViewById(R.id.label_chart_two_2);
                    labelLayoutView = panelLayout.findViewById(R.id.label_layout_two);
                }

                // All four views must exist in the layout, otherwise the chart is left without
                // data.
                if (chart!=null && firstLabelView!=null && secondLabelView != null && labelLayoutView!=null) {

                    //Set the data and disply all at once
                    chart.setData(pieData);

                    // A 90% hole leaves a thin ring.
                    chart.setHoleRadius(90f);
                    chart.setTransparentCircleRadius(0f);
                    chart.setDescription("");
                    chart.setDrawSliceText(false); //don't show annotated values

                    //Don't show default legend
                    Legend legend = chart.getLegend();
                    legend.setEnabled(false);

                    chart.setHoleColor(android.R.color.transparent);

                    // set default value
                    bindLabels(child, firstLabelView, secondLabelView, labelLayoutView);

                    // The selection listener is added only when the chart tag has chartitem
                    // children.
                    if (childNodes.size() > 0) {

                        //Set a listener to track when user clicks selects on a pie section
                        PieChartSelectionListener listener = new PieChartSelectionListener(this);
                        listener.chartTag = child;
                        listener.chartItems = childNodes;
                        listener.firstLabel = firstLabelView;
                        listener.secondLabel = secondLabelView;
                        listener.labelLayout = labelLayoutView;

                        chart.setOnChartValueSelectedListener(listener);
                    }

                    //Forward clicks on the label layout to the activity
                    labelLayoutView.setOnClickListener(new PieChartClickListener(this, activity));
                }
            }
        }
        return panelLayout;
    }

    /**
     * A selected slice shows its chart item's labels and opens its template on a tap of the
     * labels; with none selected the chart's own labels are back.
     */
    static final class PieChartSelectionListener implements OnChartValueSelectedListener {
        XmlTag chartTag;
        List<XmlTag> chartItems;
        TextView firstLabel;
        TextView secondLabel;
        View labelLayout;

        PieChartSelectionListener(PieChartPanel panel) {
        }

        @Override
        public void onValueSelected(Entry entry, Highlight highlight) {
            bindLabels(chartItems.get((Integer) entry.getData()), firstLabel, secondLabel, labelLayout);
        }

        @Override
        public void onNothingSelected() {
            bindLabels(chartTag, firstLabel, secondLabel, labelLayout);
        }
    }
}
