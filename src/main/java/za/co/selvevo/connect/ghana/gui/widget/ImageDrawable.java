package za.co.selvevo.connect.ghana.gui.widget;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import fnb.cache.ImageCache;

/**
 * The frames of an image control, shown one after another at a fixed interval: forever when no
 * loop count is given, else once through.
 */
public final class ImageDrawable extends AnimationDrawable {

    public final WeakReference<ImageView> imageViewRef;
    private final int interval;

    public ImageDrawable(ImageView imageView, ImageCache loader, int loops, int interval) {
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.interval = interval;
        setOneShot(loops > 0);
    }

    /**
     * Adds a frame; from the second frame on the drawable animates once it is shown.
     */
    public void appendFrame(Drawable frame) {
        addFrame(frame, interval);
        if (getNumberOfFrames() > 1 && !isRunning()) {
            start();
        }
    }

    public boolean isAnimating() {
        return isRunning();
    }
}
