package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import za.co.selvevo.connect.ghana.gui.templates.TemplateLottoViewActivity;

/**
 * A lotto wheel's face: the ball of its number (0 for none picked), moved while it is dragged.
 * The numbers run from 0 in steps of segmentSize over segmentCount segments; a drag of a ball's
 * height turns it one segment.
 */
final class WheelDrawable extends Drawable {
    private final Resources resources;
    private final int segmentCount;
    private final int segmentSize;
    private final boolean powerBall;
    private final String game;
    private final int size;
    private int value;
    private float dragOffset;

    WheelDrawable(Resources resources, int segmentCount, int segmentSize, boolean powerBall, String game) {
        this.resources = resources;
        this.segmentCount = segmentCount;
        this.segmentSize = segmentSize;
        this.powerBall = powerBall;
        this.game = game;
        this.size = (int) (48 * resources.getDisplayMetrics().density);
    }

    int getValue() {
        return value;
    }

    /**
     * Puts the wheel on the number (kept on the wheel); returns the number it now shows.
     */
    int select(int number) {
        int segment = Math.max(0, Math.min(segmentCount - 1, number / Math.max(1, segmentSize)));
        value = segment * segmentSize;
        dragOffset = 0;
        invalidateSelf();
        return value;
    }

    void drag(float distance) {
        dragOffset = distance;
        invalidateSelf();
    }

    /**
     * Ends a drag: the wheel turns a segment for each ball's height dragged (upwards on), passing
     * over the numbers already taken. Returns the number, or -1 when the wheel did not turn.
     */
    int release(float distance, int[] taken) {
        int steps = Math.round(-distance / size);
        if (steps == 0) {
            drag(0);
            return -1;
        }
        int number = value;
        for (int moved = 0; moved < Math.abs(steps) || isTaken(number, taken); moved++) {
            int next = number + Integer.signum(steps) * segmentSize;
            if (next < segmentSize || next >= segmentCount * segmentSize) {
                break;
            }
            number = next;
        }
        return select(number);
    }

    private static boolean isTaken(int number, int[] taken) {
        for (int i = 0; taken != null && i < taken.length; i++) {
            if (taken[i] == number && number != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        TemplateLottoViewActivity.drawBall(canvas, resources, getBounds().top + (int) dragOffset, getBounds().width(), 2, value,
                powerBall, game, 255);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
