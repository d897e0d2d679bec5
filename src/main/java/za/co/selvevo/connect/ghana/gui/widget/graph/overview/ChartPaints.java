/*
 * Builds the anti-aliased text paint the label layer draws y labels with; TypedValue converts 10sp
 * to pixels, so the size follows screen density and the user's font scale.
 */
package za.co.selvevo.connect.ghana.gui.widget.graph.overview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * The paints the line chart draws with.
 */
public final class ChartPaints {

    private ChartPaints() {
    }

    /**
     * The axis labels: 10sp, gray.
     */
    public static Paint createLabelPaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
        return paint;
    }
}
