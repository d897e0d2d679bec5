package za.co.selvevo.connect.ghana.gui.widget.lotto;

/**
 * What a board's drawer shows: the header only, the header and the picked numbers, or the wheels.
 */
enum DrawerState {
    CLOSED, SELECTED, OPEN
}
