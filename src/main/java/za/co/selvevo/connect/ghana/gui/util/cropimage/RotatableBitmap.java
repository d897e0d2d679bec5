package za.co.selvevo.connect.ghana.gui.util.cropimage;

import android.graphics.Bitmap;

/**
 * A bitmap with the rotation, in degrees, it is shown at; its width and height are those it has
 * once rotated.
 */
final class RotatableBitmap {

    Bitmap bitmap;

    int rotation;

    RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private boolean isQuarterTurned() {
        return (rotation / 90) % 2 != 0;
    }

    int getWidth() {
        return isQuarterTurned() ? bitmap.getHeight() : bitmap.getWidth();
    }

    int getHeight() {
        return isQuarterTurned() ? bitmap.getWidth() : bitmap.getHeight();
    }
}
