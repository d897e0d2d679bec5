package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Lays a drawer out again when its opening (message 1000 a step, 1001 the end) comes due.
 */
final class DrawerHandler extends Handler {
    private final LottoDrawer drawer;

    DrawerHandler(LottoDrawer drawer) {
        super(Looper.getMainLooper());
        this.drawer = drawer;
    }

    @Override
    public void handleMessage(Message message) {
        LottoDrawer.refreshLayout(drawer);
    }
}
