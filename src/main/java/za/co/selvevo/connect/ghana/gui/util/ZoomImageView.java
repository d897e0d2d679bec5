/*
 * Feeds every touch to a scale detector that resizes the view itself and to a gesture detector
 * that turns horizontal flings into swipe callbacks. Swipes pass on only while the view is at its
 * unzoomed size, so zooming and paging don't compete.
 */
package za.co.selvevo.connect.ghana.gui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user zooms with two fingers (up to four times) and swipes across to page: a
 * horizontal fling at the image's own size goes to the callback.
 */
public class ZoomImageView extends ImageView {

    public interface ZoomImageViewCallback {
        /**
         * A swipe to the left (next) or to the right.
         */
        void onSwipe(boolean next);
    }

    private ZoomImageViewCallback callback;
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current scale and clamps it to 1 to 4: 3 times a factor of 1.5
                // gives 4.5, kept at 4. Both axes take the same value, so the image never
                // stretches.
                float scale = Math.max(1f, Math.min(4f, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming; without it no
                // fling would be seen.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Ignored while zoomed in, with no callback set, or when the movement is more
                // vertical than horizontal.
                if (callback == null || getScaleX() > 1f || start == null
                        || Math.abs(end.getX() - start.getX()) < Math.abs(end.getY() - start.getY())) {
                    return false;
                }
                // A finger that ends left of where it started means next.
                callback.onSwipe(end.getX() < start.getX());
                return true;
            }
        });
    }

    public void setZoomImageViewCallback(ZoomImageViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaling.onTouchEvent(event);
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
