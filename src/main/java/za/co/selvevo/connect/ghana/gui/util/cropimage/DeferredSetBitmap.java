package za.co.selvevo.connect.ghana.gui.util.cropimage;

/**
 * A bitmap given to the view before its first layout, set once the view has a size.
 */
final class DeferredSetBitmap implements Runnable {

    private final ImageViewTouchBase view;

    private final RotatableBitmap bitmap;

    private final boolean resetSupp;

    DeferredSetBitmap(ImageViewTouchBase view, RotatableBitmap bitmap, boolean resetSupp) {
        this.view = view;
        this.bitmap = bitmap;
        this.resetSupp = resetSupp;
    }

    @Override
    public void run() {
        view.setBitmapData(bitmap, resetSupp);
    }
}
