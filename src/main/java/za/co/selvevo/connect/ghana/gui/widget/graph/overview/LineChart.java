/*
 * A custom View whose onDraw walks the public layers list in insertion order, so later layers
 * paint over earlier ones. Callers fill layers and chartTag directly, and null entries, as
 * ChartLayerFactory returns for unknown names, are skipped.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph.overview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.net.packets.XmlTag;

/**
 * An overview panel's line chart: its layers drawn in order.
 */
public class LineChart extends View {

    public XmlTag chartTag;
    public final List<ChartLayer> layers = new ArrayList<ChartLayer>();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when one of the chart's series has a point.
     */
    public static boolean hasData(XmlTag chart) {
        for (XmlTag series : chart.getChildren("chart")) {
            // Only chartitem children count; a chart whose series have no items has no data.
            if (!series.getChildren("chartitem").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ChartLayer layer : layers) {
            if (layer != null) {
                layer.drawChart(canvas);
            }
        }
    }
}
