package za.co.selvevo.connect.ghana.gui.widget;

/**
 * Hears a count of a message screen change: the recipients of a bubble layout (the flag: it holds
 * none) or the characters of a message (the flag: it reached its length).
 */
public interface OnCountChangeListener {

    void onCountChanged(int count, boolean flag);
}
