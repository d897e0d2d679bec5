package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A fling turns the wheel one number on (upwards) or back (downwards).
 */
final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final LottoWheelView view;

    WheelGestureListener(LottoWheelView view) {
        this.view = view;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        view.nudgeBy(velocityY < 0 ? 1 : -1);
        return true;
    }
}
