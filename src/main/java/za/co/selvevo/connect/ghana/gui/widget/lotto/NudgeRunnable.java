package za.co.selvevo.connect.ghana.gui.widget.lotto;

/**
 * Turns the wheel one number on (1) or back (-1) and reports the number.
 */
final class NudgeRunnable implements Runnable {
    private final LottoWheelView view;
    private final WheelDrawable drawable;
    private final int direction;

    NudgeRunnable(LottoWheelView view, WheelDrawable drawable, int direction) {
        this.view = view;
        this.drawable = drawable;
        this.direction = direction;
    }

    @Override
    public void run() {
        view.snapTo(drawable.getValue() + direction * view.segmentSize);
    }
}
