package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.app.Activity;
import android.view.View;

import za.co.selvevo.connect.ghana.R;

/**
 * Brings the lotto screen's boards up to date when the screen comes back: the form of boards is
 * laid out again, so drawers changed meanwhile show their state.
 */
public final class LottoRefresher {
    private final Activity activity;
    private boolean active;

    public LottoRefresher(Activity activity) {
        this.activity = activity;
    }

    public void setActive(boolean active) {
        if (active && !this.active) {
            View form = activity.findViewById(R.id.form);
            if (form != null) {
                form.requestLayout();
            }
        }
        this.active = active;
    }
}
