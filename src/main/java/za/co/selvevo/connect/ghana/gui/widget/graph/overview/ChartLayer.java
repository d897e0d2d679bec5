package za.co.selvevo.connect.ghana.gui.widget.graph.overview;

import android.content.Context;
import android.graphics.Canvas;

import java.util.Comparator;

import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * One layer of a line chart, drawn in turn over the ones before it. The chart area is the canvas
 * less the paddings; the left one leaves room for the y labels (spacing).
 */
public abstract class ChartLayer {

    protected final int paddingLeft;
    protected final int paddingRight;
    protected final int paddingTop;
    protected final int paddingBottom;

    protected ChartLayer(Context context, int spacing) {
        paddingLeft = spacing;
        paddingRight = StringUtils.dpToPx(context, 4);
        paddingTop = StringUtils.dpToPx(context, 6);
        paddingBottom = StringUtils.dpToPx(context, 6);
    }

    public abstract void drawChart(Canvas canvas);

    /**
     * Orders a series' chart items from left to right (by xpoint).
     */
    static final class PointComparator implements Comparator<XmlTag> {
        @Override
        public int compare(XmlTag a, XmlTag b) {
            return Float.compare(StringUtils.parseFloat(a.getAttribute("xpoint")), StringUtils.parseFloat(b.getAttribute("xpoint")));
        }
    }
}
