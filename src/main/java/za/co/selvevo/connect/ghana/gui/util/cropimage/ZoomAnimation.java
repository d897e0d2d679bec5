package za.co.selvevo.connect.ghana.gui.util.cropimage;

/**
 * Zooms the view from startScale by scalePerMs each millisecond about (centerX, centerY) for 300
 * ms, one step per run of the view's handler.
 */
final class ZoomAnimation implements Runnable {

    static final float DURATION_MS = 300F;

    private final ImageViewTouchBase view;

    private final long startTime;

    private final float startScale;

    private final float scalePerMs;

    private final float centerX;

    private final float centerY;

    ZoomAnimation(ImageViewTouchBase view, long startTime, float startScale, float scalePerMs, float centerX, float centerY) {
        this.view = view;
        this.startTime = startTime;
        this.startScale = startScale;
        this.scalePerMs = scalePerMs;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void run() {
        float elapsed = Math.min(DURATION_MS, System.currentTimeMillis() - startTime);
        view.zoomAt(startScale + scalePerMs * elapsed, centerX, centerY);
        if (elapsed < DURATION_MS) {
            view.handler.post(this);
        }
    }
}
