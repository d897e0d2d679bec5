/*
 * RelativeLayout that detects the on-screen keyboard on each measure pass. It compares the
 * window's visible frame with the root view height and tells a SoftInputListener when that state
 * flips.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasureSoftInputRelativeLayout extends RelativeLayout {
    /**
     * Reused on every measure pass to avoid allocation.
     */
    private final Rect screenRect = new Rect();

    private SoftInputListener listener;

    /**
     * Last reported state; it starts false, so a keyboard already up at the first measure is
     * reported.
     */
    private boolean shown;

    public MeasureSoftInputRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeasureSoftInputRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureSoftInputRelativeLayout(Context context) {
        super(context);
    }

    public void setOnSoftInputListener(SoftInputListener listener) {
        this.listener = listener;
    }

    /**
     * The keyboard counts as up while it hides more than a quarter of the window; the listener
     * hears each change.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getWindowVisibleDisplayFrame(screenRect);
        // Example: root height 1920 and visible bottom 1000 hide 920 pixels, more than 1920 / 4 =
        // 480, so the keyboard counts as shown.
        final boolean nowShown = getRootView().getHeight() - screenRect.bottom > getRootView().getHeight() / 4;
        if (nowShown != shown && listener != null) {
            listener.onSoftInputChanged(nowShown);
        }
        // Updated even with no listener, so a listener set later only hears later changes.
        shown = nowShown;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
