/*
 * Builds a line chart panel by inflating a layout that holds a LineChart and filling its layers
 * list from ChartLayerFactory. Before the layers are made, the widest y-axis label is measured so
 * every layer gets the same label width. A chart with data gets label, line, dot, limit line and
 * legend layers; a chart without data gets a single NODATA layer.
 */
package app.overview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.widget.graph.overview.ChartLayerFactory;
import za.co.selvevo.connect.ghana.gui.widget.graph.overview.ChartPaints;
import za.co.selvevo.connect.ghana.gui.widget.graph.overview.LineChart;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class LineChartPanel extends BasePanel {
    @Override
    public final View createView(Activity host, ViewGroup root, XmlTag chart) {
        ViewGroup v = (ViewGroup) LayoutInflater.from(host).inflate(
                R.layout.overview_panel_line_chart_custom, root, false);

        applyCommonAttributes(host, chart, v);

        LineChart linechart = (LineChart) v.findViewById(R.id.linechart);

        // The LineChart keeps the node itself, and each layer also receives it from
        // ChartLayerFactory.
        linechart.chartTag = chart;

        if (chart != null) {
            Context context = linechart.getContext();

            // Reserve room for the widest y-axis label plus a margin
            int margin = StringUtils.dpToPx(linechart.getContext(), 4);
            int max = 0;

            XmlTag labelTag = chart.getChild("labels");
            List<XmlTag> ylabels = labelTag.getChildren("ylabel");

            final Paint paint = ChartPaints.createLabelPaint(linechart.getContext());
            for (XmlTag ylabel : ylabels) {
                final String label = StringUtils.nullToEmpty(ylabel.getAttribute("label"));

                final Rect bounds = new Rect();
                paint.getTextBounds(label, 0, label.length(), bounds);
                // measureText gives the label's advance width in pixels, and the largest width
                // across all ylabel children is kept.
                final int width = (int) paint.measureText(label);

                if (max < width) {
                    max = width;
                }
            }

            // Example: if the widest label measures 52 px and dpToPx turns the 4dp margin into 8
            // px, labelWidth is 60.
            int labelWidth = max + margin;

            // LineChart.hasData decides between the full set of layers and the single NODATA
            // layer.
            if (LineChart.hasData(chart)) {
                linechart.layers.add(ChartLayerFactory.create(context, "LABELS", chart, labelWidth));
                linechart.layers.add(ChartLayerFactory.create(context, "LINE", chart, labelWidth));
                linechart.layers.add(ChartLayerFactory.create(context, "DOT", chart, labelWidth));
                linechart.layers.add(ChartLayerFactory.create(context, "LIMITLINE", chart, labelWidth));
                linechart.layers.add(ChartLayerFactory.create(context, "LEGEND", chart, labelWidth));
            } else {
                linechart.layers.add(ChartLayerFactory.create(context, "NODATA", chart, labelWidth));
            }
        }

        return v;
    }
}
