package za.co.selvevo.connect.ghana.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StandInServer;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.net.CMTest;

/**
 * Plays the device's part for the app under Robolectric: the stand-in server on a data folder, the
 * app launched from its launcher, CM started as the app asks, and each screen the app starts
 * brought up in turn while the screens it finished are destroyed.
 */
final class AppHost {

    final FNBZone zone = (FNBZone) RuntimeEnvironment.getApplication();
    final StandInServer server;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    ServiceController<CM> cm;

    AppHost(File data) throws Exception {
        server = new StandInServer(0, data, new File("target/standin.p12"), "standin".toCharArray());
        zone.getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putInt("port", server.getPort()).commit();
        ZoneActivity.clearExitPending();
        ZoneActivity.clearBackPressPending();
        ZoneActivity.errorPageShowing.set(false);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        CMTest.waitFor(condition);
    }

    /**
     * Waits for a request the server received that holds all the texts.
     */
    void received(String... texts) throws InterruptedException {
        waitFor(() -> server.received.stream().anyMatch(request -> {
            for (String text : texts) {
                if (!request.contains(text)) {
                    return false;
                }
            }
            return true;
        }));
    }

    /**
     * The launcher's screen, with the CM it starts.
     */
    Activity launch() {
        Activity welcome = show(zone.getPackageManager().getLaunchIntentForPackage(zone.getPackageName()));
        startCm();
        return welcome;
    }

    /**
     * CM, as the platform starts it when the app asks.
     */
    void startCm() {
        cm = Robolectric.buildService(CM.class, shadowOf(zone).getNextStartedService()).create().startCommand(0, 1);
    }

    Activity show(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the app to start a screen, brings it up and destroys the finished ones.
     */
    Activity next() throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(zone).getNextStartedActivity()) != null);
        Activity screen = show(started[0]);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                screens.remove(controller);
            }
        }
        return screen;
    }

    /**
     * The activity the screen started for a result, taken off the host's queue too.
     */
    static Intent startedForResult(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen.getApplication()).getNextStartedActivity();
        return intent;
    }

    /**
     * The screen as the platform makes it again (a rotation): its state saved, it destroyed and
     * created anew with that state.
     */
    Activity recreate(Activity screen) {
        Bundle state = new Bundle();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
            if (controller.get() == screen) {
                controller.pause().stop().saveInstanceState(state).destroy();
                screens.remove(controller);
            }
        }
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
        screens.add(again);
        return again.get();
    }

    /**
     * The services the app stopped, by class name.
     */
    List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(zone).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    void close() throws Exception {
        for (ActivityController<? extends Activity> controller : screens) {
            controller.destroy();
        }
        if (cm != null) {
            cm.destroy();
        }
        server.stop();
    }
}
