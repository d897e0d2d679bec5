/*
 * Turns a view through a half turn about a vertical line through a fixed point; each frame
 * rebuilds the transformation matrix from a 3D camera.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view a half turn about its vertical axis through the given centre, as a card flips.
 */
public class FlipAnimation extends Animation {

    private final float centerX;
    private final float centerY;
    private final Camera camera = new Camera();

    public FlipAnimation(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final Matrix matrix = transformation.getMatrix();
        camera.save();
        // interpolatedTime runs from 0 to 1, so the angle runs from 0 to 180 degrees.
        camera.rotateY(180.0f * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera turns about the origin, so the centre is moved there first and back after.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
