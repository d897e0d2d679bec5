package za.co.selvevo.connect.ghana.gui.widget.lotto;

/**
 * Spins the wheel to a number, telling the listener that it spins and then stops.
 */
final class SpinAnimation implements Runnable {
    private final LottoWheelView view;
    private final WheelDrawable drawable;
    private final int offset;

    SpinAnimation(LottoWheelView view, WheelDrawable drawable, int offset, boolean reverse) {
        this.view = view;
        this.drawable = drawable;
        this.offset = offset;
    }

    @Override
    public void run() {
        LottoWheelView.notifyStateChanged(view, true);
        drawable.select(offset);
        view.invalidate();
        LottoWheelView.notifyStateChanged(view, false);
    }
}
