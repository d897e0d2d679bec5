/*
 * Draws a line series for each "LINE" tag in the given list. Its "chartitem" children are sorted
 * and joined into one path, stroked 5 px wide with rounded caps and corners in the tag's
 * "fillcolor" or the teal resource. Points map to pixels as percentages of the padded plot area,
 * with y flipped.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph.overview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

final class LineChartLayer extends ChartLayer {

    private List<XmlTag> xmlTags;
    private Context context;

	LineChartLayer(Context context, List<XmlTag> elements, int spacing) {
		super(context, spacing);
        xmlTags = elements;
        this.context = context;
	}

	@Override
	public final void drawChart(Canvas canvas) {
		for (XmlTag xmlTag : xmlTags) {
			if ("LINE".equals(xmlTag.getAttribute("type"))) {
				String fillColor = xmlTag.getAttribute("fillcolor");
				List<XmlTag> list = xmlTag.getChildren("chartitem");
				// Sorting first makes the path run left to right instead of in document order.
				Collections.sort(list, new ChartLayer.PointComparator());
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (!TextUtils.isEmpty(fillColor)) {
					paint.setColor(Color.parseColor(fillColor));
				} else {
					paint.setColor(ContextCompat.getColor(context, R.color.teal));
				}
				paint.setDither(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				// Sharp joints between segments are rounded with a 25 px radius.
				paint.setPathEffect(new CornerPathEffect(25.0f));
				paint.setAntiAlias(true);
				paint.setStrokeWidth(5.0f);
				Path path = new Path();
				float yOffset = StringUtils.dpToPx(context, 3);
				float chartWidth = canvas.getWidth() - (paddingLeft + paddingRight);
				float chartHeight = canvas.getHeight() - (paddingTop + paddingBottom);
				int moved = 0;
				for (XmlTag item : list) {
					float x = StringUtils.parseFloat(item.getAttribute("xpoint"));
					float y = StringUtils.parseFloat(item.getAttribute("ypoint"));
					int xPixels = (int) ((x / 100.0f) * chartWidth);
					x = xPixels + paddingLeft;
					float pointY = ((int) (chartHeight - ((y / 100.0f) * chartHeight))) + yOffset;
					// The first point starts the path with moveTo and every later one adds a
					// segment; with no items the path stays empty and nothing visible is drawn.
					if (moved == 0) {
						path.moveTo(x, pointY);
						moved = 1;
					} else {
						path.lineTo(x, pointY);
					}
				}
				canvas.drawPath(path, paint);
			}
		}
	}
	
}
