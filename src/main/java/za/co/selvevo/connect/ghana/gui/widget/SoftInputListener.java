package za.co.selvevo.connect.ghana.gui.widget;

/**
 * Hears the soft keyboard come up over a layout or go away.
 */
public interface SoftInputListener {

    void onSoftInputChanged(boolean shown);
}
