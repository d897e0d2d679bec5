/*
 * ViewFlipper that survives an IllegalArgumentException thrown while detaching from its window by
 * stopping the flip instead. Other exceptions still propagate, and any failure inside stopFlipping
 * is swallowed.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public final class FNBFlipper extends ViewFlipper {
    private static final String TAG = FNBFlipper.class.getSimpleName();

    public FNBFlipper(Context context) {
        super(context);
    }

    public FNBFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            try {
                stopFlipping();
            } catch (Throwable t) {
            }
        }
    }
}
