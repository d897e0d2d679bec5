package za.co.selvevo.connect.ghana.gui.widget.lotto;

/**
 * Told of a lotto wheel's turns.
 */
interface WheelListener {

    /** The wheel starts (true) or stops (false) spinning. */
    void onStateChanged(LottoWheelView wheel, boolean active);

    /** The wheel came to rest on a number. */
    void onValueSelected(LottoWheelView wheel, int value);

    /** The numbers picked so far, which the wheel passes over. */
    int[] getSelection(LottoWheelView wheel);
}
