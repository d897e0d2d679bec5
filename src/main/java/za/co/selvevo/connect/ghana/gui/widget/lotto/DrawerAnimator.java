package za.co.selvevo.connect.ghana.gui.widget.lotto;

/**
 * Opens a drawer from its closed to its open height: the drawer is laid out at its open height
 * on the next pass of its handler.
 */
final class DrawerAnimator {
    private final LottoDrawer drawer;

    DrawerAnimator(LottoDrawer drawer, int openHeight, int closedHeight) {
        this.drawer = drawer;
    }

    void start() {
        drawer.handler.sendEmptyMessage(1001);
    }
}
