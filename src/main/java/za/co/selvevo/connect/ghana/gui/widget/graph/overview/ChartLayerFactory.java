package za.co.selvevo.connect.ghana.gui.widget.graph.overview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The line chart's layers by name: LABELS (the y labels), LINE and DOT (the series of the panel's
 * chart elements of that type). Other names have no layer here (null).
 */
public final class ChartLayerFactory {

    private ChartLayerFactory() {
    }

    public static ChartLayer create(Context context, String type, XmlTag chart, int labelWidth) {
        if ("LINE".equals(type)) {
            return new LineChartLayer(context, chart.getChildren("chart"), labelWidth);
        }
        if ("DOT".equals(type)) {
            return new DotChartLayer(context, chart.getChildren("chart"), labelWidth);
        }
        if ("LABELS".equals(type)) {
            return new LabelChartLayer(context, chart.getChild("labels"), labelWidth);
        }
        return null;
    }

    /**
     * Each labels/ylabel's label at its ypoint (percent of the chart's height), left of the chart.
     */
    static final class LabelChartLayer extends ChartLayer {
        private final XmlTag labels;
        private final Paint paint;

        LabelChartLayer(Context context, XmlTag labels, int spacing) {
            super(context, spacing);
            this.labels = labels;
            this.paint = ChartPaints.createLabelPaint(context);
        }

        @Override
        public void drawChart(Canvas canvas) {
            float chartHeight = canvas.getHeight() - (paddingTop + paddingBottom);
            for (XmlTag ylabel : labels.getChildren("ylabel")) {
                float y = StringUtils.parseFloat(ylabel.getAttribute("ypoint"));
                canvas.drawText(StringUtils.nullToEmpty(ylabel.getAttribute("label")), 0,
                        paddingTop + chartHeight - (y / 100.0f) * chartHeight, paint);
            }
        }
    }
}
