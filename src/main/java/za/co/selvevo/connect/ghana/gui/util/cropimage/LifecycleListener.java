package za.co.selvevo.connect.ghana.gui.util.cropimage;

/**
 * Hears a MonitoredActivity's lifecycle.
 */
public interface LifecycleListener {

    void onStart();

    void onStop();

    void onDestroy();
}
