package za.co.selvevo.connect.ghana.net.util.media;

import android.graphics.Bitmap;

/**
 * Scaling pictures.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
