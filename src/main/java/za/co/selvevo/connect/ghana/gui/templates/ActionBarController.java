package za.co.selvevo.connect.ghana.gui.templates;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import java.lang.ref.WeakReference;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * The action bar of the screen that was created last, shared by the screens: shown, hidden, or
 * given a status line under its title.
 */
public final class ActionBarController {

    private static final ActionBarController instance = new ActionBarController();

    private WeakReference<ActionBarActivity> screen = new WeakReference<ActionBarActivity>(null);

    private ActionBarController() {
    }

    public static ActionBarController getInstance() {
        return instance;
    }

    /**
     * The screen whose action bar the calls that follow change.
     */
    public synchronized void attach(final ActionBarActivity activity) {
        screen = new WeakReference<ActionBarActivity>(activity);
    }

    private synchronized ActionBar getActionBar() {
        final ActionBarActivity activity = screen.get();
        return activity == null ? null : activity.getSupportActionBar();
    }

    public void show() {
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    public void hide() {
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    /**
     * An empty status clears the line.
     */
    public void setStatus(final String status) {
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setSubtitle(StringUtils.isEmpty(status) ? null : status);
        }
    }
}
