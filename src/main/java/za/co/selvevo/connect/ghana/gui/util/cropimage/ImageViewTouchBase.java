/*
 * Shows a bitmap, optionally rotated, in a matrix-driven ImageView and lets subclasses pan and
 * zoom it. Every setImageMatrix call here passes baseMatrix (fit to the view, recomputed on each
 * layout) followed by suppMatrix (the user's pan and zoom), combined in one reused buffer.
 * setBitmapData needs a measured width, so before the first layout it parks a DeferredSetBitmap
 * that onLayout runs once. Zoom changes go through zoomAt, which clamps to maxZoom and then
 * recentres. animateZoomTo posts a ZoomAnimation to the handler instead of zooming directly.
 */
package za.co.selvevo.connect.ghana.gui.util.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

abstract class ImageViewTouchBase extends ImageView {

    /**
     * Upper bound for the supp scale, set by setBitmapData as the bitmap-to-view size ratio times
     * 4, or 1 with no bitmap; 0 until first set.
     */
    float maxZoom;

    private ImageChangeListener listener;

    /**
     * View bounds from the last onLayout, in parent coordinates.
     */
    int left;

    int right;

    int top;

    int bottom;

    /**
     * Fit-to-view transform from computeFitMatrix; reset when the bitmap is null.
     */
    protected Matrix baseMatrix = new Matrix();

    /**
     * User pan and zoom, applied after baseMatrix; getScale reads its x scale.
     */
    protected Matrix suppMatrix = new Matrix();

    /**
     * Result buffer shared by getDisplayMatrix, so callers must not keep the returned matrix
     * across calls.
     */
    private final Matrix displayMatrix = new Matrix();

    private final float[] matrixValues = new float[ 9 ];

    /**
     * Bitmap and rotation currently shown; only setBitmapInternal updates it.
     */
    protected final RotatableBitmap displayedBitmap = new RotatableBitmap(null);

    /**
     * Size from the last onLayout, -1 before it; setBitmapData divides by these when it computes
     * maxZoom.
     */
    int viewWidth = -1;

    int viewHeight = -1;

    protected Handler handler = new Handler();

    /**
     * Bitmap request made while the view had no width; onLayout runs it once and clears it.
     */
    private Runnable pendingOnLayout = null;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Every bitmap change funnels through here, including the setImageBitmap override, so
     * displayedBitmap stays in step with what ImageView draws.
     */
    private void setBitmapInternal(Bitmap bitmap, int rotation) {
        super.setImageBitmap(bitmap);

        Drawable drawable = getDrawable();

        if (drawable != null) {
            drawable.setDither(true);
        }

        Bitmap old = displayedBitmap.bitmap;

        displayedBitmap.bitmap = bitmap;
        displayedBitmap.rotation = rotation;

        if (old != null && old != bitmap && listener != null) {
            ImageChangeListener changeListener = listener;
        }
    }

    /**
     * Fits the bitmap at one uniform scale, capped at 2, then centres it. Example: view 1000x500,
     * bitmap 200x400: width scale min(5, 2) = 2, height scale min(1.25, 2) = 1.25, both become
     * 1.25, and the offset is ((1000 - 250) / 2, (500 - 500) / 2) = (375, 0).
     */
    private void computeFitMatrix(RotatableBitmap bitmap, Matrix m) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        m.reset();

        float widthScale = Math.min(viewWidth / bitmapWidth, 2.0f);
        float heightScale = Math.min(viewHeight / bitmapHeight, 2.0f);

        widthScale = heightScale = Math.min(widthScale, heightScale);

        Matrix tempMatrix = new Matrix();

        // For a rotation, moves the raw bitmap's centre to the origin, rotates about it, then
        // shifts by half of RotatableBitmap's reported size, all before the scale and centring.
        if (bitmap.rotation != 0) {
            tempMatrix.preTranslate(-(bitmap.bitmap.getWidth() / 2), -(bitmap.bitmap.getHeight() / 2));
            tempMatrix.postRotate(bitmap.rotation);
            tempMatrix.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }

        m.postConcat(tempMatrix);
        m.postScale(widthScale, heightScale);
        m.postTranslate((viewWidth - bitmapWidth * widthScale) / 2F, (viewHeight - bitmapHeight * heightScale) / 2F);
    }

    /**
     * Base first, then supp, so user pan offsets are in screen pixels after fitting.
     */
    private Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);

        return displayMatrix;
    }

    /**
     * Per axis, an image smaller than the view is centred and a larger one is pulled so no gap
     * shows at either edge. Example: view height 800, mapped height 600, top 50 gives deltaY =
     * (800 - 600) / 2 - 50 = 50; mapped width 960 in a 480 view with left 20 gives deltaX = -20.
     */
    protected final void centerImage() {
        if (displayedBitmap.bitmap == null) {
            return;
        }

        Matrix m = getDisplayMatrix();

        float width = 0;
        float height = 0;

        RectF r = new RectF(0, 0, displayedBitmap.bitmap.getWidth(), displayedBitmap.bitmap.getHeight());
        m.mapRect(r);

        height = r.height();
        width = r.width();

        float deltaX = 0;
        float deltaY = 0;

        int viewHeight = getHeight();

        if (height < viewHeight) {
            deltaY = (viewHeight - height) / 2 - r.top;
        } else if (r.top > 0) {
            deltaY = -r.top;
        } else if (r.bottom < viewHeight) {
            deltaY = getHeight() - r.bottom;
        }

        int viewWidth = getWidth();

        if (width < viewWidth) {
            deltaX = (viewWidth - width) / 2 - r.left;
        } else if (r.left > 0) {
            deltaX = -r.left;
        } else if (r.right < viewWidth) {
            deltaX = viewWidth - r.right;
        }

        panBy(deltaX, deltaY);
        setImageMatrix(getDisplayMatrix());
    }

    protected void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    /**
     * The request is clamped to maxZoom. The step is relative to the current supp scale, so after
     * postScale the supp scale equals newScale.
     */
    protected void zoomAt(float newScale, float centerX, float centerY) {
        if (newScale > maxZoom) {
            newScale = maxZoom;
        }

        // Ratio to the current supp scale; current 2 and target 3 give 1.5.
        float deltaScale = newScale / getScale();

        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getDisplayMatrix());

        // Recentring pulls back any edge gap that zooming about an off-centre point opened.
        centerImage();
    }

    public final void setBitmap(Bitmap bitmap) {
        setBitmapData(new RotatableBitmap(bitmap), true);
    }

    /**
     * With no width yet the call is parked and replayed from onLayout. Otherwise a non-null bitmap
     * gets a fresh fit matrix, and a null one clears baseMatrix and goes through
     * setImageBitmap(null), which also clears displayedBitmap.
     */
    public final void setBitmapData(RotatableBitmap bitmap, boolean resetSupp) {
        if (getWidth() <= 0) {
            pendingOnLayout = new DeferredSetBitmap(this, bitmap, resetSupp);
        } else {
            if (bitmap.bitmap != null) {
                computeFitMatrix(bitmap, baseMatrix);
                setBitmapInternal(bitmap.bitmap, bitmap.rotation);
            } else {
                baseMatrix.reset();
                setImageBitmap(null);
            }

            // Passing false keeps the user's pan and zoom across the bitmap swap.
            if (resetSupp) {
                suppMatrix.reset();
            }

            setImageMatrix(getDisplayMatrix());

            // Example: displayed 2000x1000 in a 500x800 view gives max(4, 1.25) * 4 = 16.
            maxZoom = displayedBitmap.bitmap == null ? 1F : Math.max((float) displayedBitmap.getWidth() / viewWidth,
                    (float) displayedBitmap.getHeight() / viewHeight) * 4;
        }
    }

    /**
     * Reads only suppMatrix, so 1 means no user zoom whatever the fit scale is.
     */
    protected final float getScale() {
        suppMatrix.getValues(matrixValues);

        return matrixValues[ Matrix.MSCALE_X ];
    }

    /**
     * Pans without recentring, so an edge gap can show until centerImage runs.
     */
    protected final void scrollBy(float distanceX, float distanceY) {
        panBy(distanceX, distanceY);
        setImageMatrix(getDisplayMatrix());
    }

    protected final void animateZoomTo(float targetScale, float centerX, float centerY) {
        // Total scale change divided by the animation's 300 ms. Example: from 1 to 4 gives 0.01.
        float difference = (targetScale - getScale()) / ZoomAnimation.DURATION_MS;
        float currentScale = getScale();
        long startTime = System.currentTimeMillis();

        // Hands the start time, start scale, per-millisecond rate and pivot to a ZoomAnimation run
        // on the handler.
        handler.post(new ZoomAnimation(this, startTime, currentScale, difference, centerX, centerY));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Back while zoomed in snaps to scale 1 about the view centre and consumes the key, so the
        // back press does not reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1F) {
            zoomAt(1F, getWidth() / 2F, getHeight() / 2F);
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;

        // Stored before the pending request runs, because setBitmapData computes maxZoom from
        // these sizes.
        viewWidth = right - left;
        viewHeight = bottom - top;

        Runnable r = pendingOnLayout;

        if (r != null) {
            // Cleared before running, so the request runs only once and a new one set during run
            // is kept.
            pendingOnLayout = null;

            r.run();
        }

        // Refits the shown bitmap to the new size on every layout; suppMatrix is left as is.
        if (displayedBitmap.bitmap != null) {
            computeFitMatrix(displayedBitmap, baseMatrix);
            setImageMatrix(getDisplayMatrix());
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBitmapInternal(bitmap, 0);
    }
}
