package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its bubbles out left to right, starting a new row where the next one doesn't fit.
 */
public class WrappingLayout extends ViewGroup {

    private OnCountChangeListener listener;

    public WrappingLayout(Context context) {
        super(context);
    }

    public WrappingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBubbleListener(OnCountChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the bubble after the others; with notify the listener hears the new count.
     */
    public void addBubble(View bubble, boolean notify) {
        addView(bubble);
        if (notify && listener != null) {
            listener.onCountChanged(getChildCount(), getChildCount() == 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(arrange(width, false), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        arrange(right - left, true);
    }

    /**
     * Walks the bubbles in rows of the width, placing each when layout is set; gives the height.
     */
    private int arrange(int width, boolean layout) {
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (x > 0 && x + child.getMeasuredWidth() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        return y + rowHeight;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
