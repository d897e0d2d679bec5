/*
 * Draws a scatter series for each "DOT" tag in the given list. Its "chartitem" children are
 * sorted, then each is drawn as a filled circle whose x and y are percentages of the padded plot
 * area, in the tag's "fillcolor" or the teal resource.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph.overview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class DotChartLayer extends ChartLayer {

    private List<XmlTag> xmlTags;
    private Context context;

	DotChartLayer(Context context, List<XmlTag> elements, int spacing) {
		super(context, spacing);
        xmlTags = elements;
        this.context = context;
	}

	@Override
	public final void drawChart(Canvas canvas) {
        for (XmlTag xmlTag : xmlTags) {
			if ("DOT".equals(xmlTag.getAttribute("type"))) {
				String fillColor = xmlTag.getAttribute("fillcolor");
				List<XmlTag> list = xmlTag.getChildren("chartitem");
				// Points are drawn from left to right.
				Collections.sort(list, new ChartLayer.PointComparator());
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (!TextUtils.isEmpty(fillColor)) {
					paint.setColor(Color.parseColor(fillColor));
				} else {
					paint.setColor(ContextCompat.getColor(context, R.color.teal));
				}
				paint.setDither(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				float yOffset = StringUtils.dpToPx(context, 3);
				float chartWidth = canvas.getWidth() - (paddingLeft + paddingRight);
				float chartHeight = canvas.getHeight() - (paddingTop + paddingBottom);
				for (XmlTag item : list) {
					float x = StringUtils.parseFloat(item.getAttribute("xpoint"));
					float y = StringUtils.parseFloat(item.getAttribute("ypoint"));
					// Percent to pixels, with y flipped because canvas y grows downward: a 500 px
					// canvas with 20 px padding on each side leaves 460 px, so x = 50 lands at 230
					// + 20 = 250; y = 25 on a 300 px tall plot area gives 225 plus the 3 dp
					// offset. The radius is a fixed 8 px.
					canvas.drawCircle(((int) ((x / 100.0f) * chartWidth)) + paddingLeft,
							((int) (chartHeight - ((y / 100.0f) * chartHeight))) + yOffset, 8.0f, paint);
				}
			}
		}
	}
	
}
