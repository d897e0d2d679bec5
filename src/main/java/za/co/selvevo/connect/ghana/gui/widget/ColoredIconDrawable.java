package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A text label in one colour, drawn as an input field's left drawable, with room after it.
 */
public class ColoredIconDrawable extends Drawable {

    private final String label;
    /** The width the label takes, when a form lines its labels up; -1 for the label's own. */
    public int labelWidth = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColoredIconDrawable(Context context, String label, int color) {
        this.label = label == null ? "" : label;
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(label, getBounds().left, getBounds().bottom - paint.descent(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return labelWidth >= 0 ? labelWidth : (int) (paint.measureText(label + " ") + 0.5f);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (paint.descent() - paint.ascent() + 0.5f);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
