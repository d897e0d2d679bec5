/*
 * Draws a centred row of circles, one per page, the current one filled dark grey and the rest
 * outlined in grey; each setter asks for a redraw.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current page's filled: shown for two pages or more.
 */
public class PageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount < 2) {
            return;
        }
        // Radius is a quarter of the height and centres are four radii apart; height 20, 3 pages
        // and width 200 give radius 5, step 20 and first centre (200 - 40) / 2 = 80, so dots sit
        // at 80, 100 and 120.
        float radius = getHeight() / 4f;
        float step = radius * 4;
        float x = (getWidth() - step * (pageCount - 1)) / 2f;
        for (int page = 0; page < pageCount; page++, x += step) {
            // A current page outside 0 to pageCount - 1 fills no dot.
            paint.setStyle(page == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(page == currentPage ? Color.DKGRAY : Color.GRAY);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
