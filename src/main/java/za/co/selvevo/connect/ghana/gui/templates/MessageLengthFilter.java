package za.co.selvevo.connect.ghana.gui.templates;

import android.text.InputFilter;

import za.co.selvevo.connect.ghana.gui.ZoneActivity;

/**
 * Keeps a message screen's message within one SMS: at most LENGTH characters.
 */
final class MessageLengthFilter extends InputFilter.LengthFilter {

    static final int LENGTH = 160;

    MessageLengthFilter(ZoneActivity activity) {
        super(LENGTH);
    }
}
