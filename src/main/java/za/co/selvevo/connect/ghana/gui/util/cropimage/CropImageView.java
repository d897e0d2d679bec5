/*
 * Draws the picture through the base view's matrices and shades everything outside a frame built
 * from the fitted picture and the reduced aspect. getCropRect maps that frame back into bitmap
 * pixels for the crop. The frame uses only baseMatrix, so dragging and zooming move the picture
 * while the frame stays put. setAspect should run before the bitmap is shown; until then the frame
 * is the whole fitted picture.
 */
package za.co.selvevo.connect.ghana.gui.util.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The crop screen's picture under a fixed frame: the largest rectangle of the asked aspect that fits
 * the picture at fit size (the whole picture when no aspect is asked). Dragging moves the picture
 * under the frame; when zooming is on, a double tap zooms in twice and back.
 */
public final class CropImageView extends ImageViewTouchBase {

    private final Paint shade = new Paint();

    private final Paint border = new Paint();

    private final GestureDetector gestures;

    private int aspectX;

    private int aspectY;

    boolean zoomEnabled;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black outside the frame, and a white outline 3 pixels wide around it.
        shade.setColor(0x99000000);
        border.setColor(0xFFFFFFFF);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3F);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                // GestureDetector gives the distance as the previous position minus the current
                // one, so it is negated to move the picture with the finger.
                scrollBy(-distanceX, -distanceY);
                centerImage();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (zoomEnabled) {
                    // Switches between 2x about the tapped point and the fitted 1x; returning
                    // false when zoom is off leaves the tap unconsumed.
                    animateZoomTo(getScale() > 1F ? 1F : 2F, event.getX(), event.getY());
                }
                return zoomEnabled;
            }
        });
    }

    /**
     * Sets the frame's aspect, width to height; 0 for either leaves it free.
     */
    void setAspect(int aspectX, int aspectY) {
        // Reduces the ratio, so 4:2 becomes 2:1. With both zero the divisor is 0 and both stay 0,
        // and one zero side gives 0:1 or 1:0, which hasAspect treats as free.
        int divisor = greatestCommonDivisor(aspectX, aspectY);
        this.aspectX = divisor > 0 ? aspectX / divisor : 0;
        this.aspectY = divisor > 0 ? aspectY / divisor : 0;
    }

    private static int greatestCommonDivisor(int a, int b) {
        return b == 0 ? Math.abs(a) : greatestCommonDivisor(b, a % b);
    }

    private boolean hasAspect() {
        return aspectX > 0 && aspectY > 0;
    }

    /**
     * The frame in the view.
     */
    private RectF getFrame() {
        RectF frame = new RectF(0, 0, displayedBitmap.bitmap.getWidth(), displayedBitmap.bitmap.getHeight());
        baseMatrix.mapRect(frame);
        if (hasAspect()) {
            // The widest frame of the aspect that fits. On an 800x600 fitted picture, 1:1 gives
            // 600x600, inset 100 on each side, and 16:9 gives 800x450, inset 75 above and below.
            float width = Math.min(frame.width(), frame.height() * aspectX / aspectY);
            float height = width * aspectY / aspectX;
            frame.inset((frame.width() - width) / 2F, (frame.height() - height) / 2F);
        }
        return frame;
    }

    /**
     * The part of the bitmap in the frame, in the bitmap's pixels, of the frame's aspect exactly.
     */
    Rect getCropRect() {
        // Inverting the combined base and supplementary matrix takes the on-screen frame back into
        // bitmap coordinates.
        Matrix shown = new Matrix(baseMatrix);
        shown.postConcat(suppMatrix);
        Matrix inverse = new Matrix();
        shown.invert(inverse);
        RectF area = getFrame();
        inverse.mapRect(area);
        int width = Math.round(Math.min(area.width(), displayedBitmap.bitmap.getWidth()));
        int height = Math.round(Math.min(area.height(), displayedBitmap.bitmap.getHeight()));
        if (hasAspect()) {
            // Snaps the size to whole aspect units: a 1000x700 area at 4:3 gives a unit of 233 and
            // a 932x699 rectangle; at least one unit is kept.
            int unit = Math.max(1, Math.min(width / aspectX, height / aspectY));
            width = unit * aspectX;
            height = unit * aspectY;
        }
        // Centres the rectangle on the frame, then shifts it back inside the bitmap's edges.
        int left = Math.max(0, Math.min(Math.round(area.centerX() - width / 2F), displayedBitmap.bitmap.getWidth() - width));
        int top = Math.max(0, Math.min(Math.round(area.centerY() - height / 2F), displayedBitmap.bitmap.getHeight() - height));
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (displayedBitmap.bitmap != null) {
            RectF frame = getFrame();
            // Four shade bands: full width above and below, then left and right only between the
            // frame's top and bottom, so no area is darkened twice.
            canvas.drawRect(0, 0, getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
            canvas.drawRect(frame, border);
        }
    }
}
