package za.co.selvevo.connect.ghana.gui.widget.lotto;

/**
 * Puts the wheel on a number at once, without telling the listener.
 */
final class JumpRunnable implements Runnable {
    private final LottoWheelView view;
    private final WheelDrawable drawable;
    private final int offset;

    JumpRunnable(LottoWheelView view, WheelDrawable drawable, int offset) {
        this.view = view;
        this.drawable = drawable;
        this.offset = offset;
    }

    @Override
    public void run() {
        drawable.select(offset);
        view.invalidate();
    }
}
