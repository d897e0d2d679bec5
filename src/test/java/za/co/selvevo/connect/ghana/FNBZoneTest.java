/*
 * Drives the session watchdog by hand. The test starts a session with a broadcast, reaches the
 * private watchdog field by reflection, backdates its last activity and runs one check at a time.
 * It expects the session to end only once a server timeout is set and the idle time is longer than
 * that timeout.
 */
package za.co.selvevo.connect.ghana;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

@RunWith(RobolectricTestRunner.class)
public class FNBZoneTest {

    @Test
    public void theWatchdogShutsDownASessionIdleLongerThanTheServersTimeout() throws Exception {
        FNBZone zone = (FNBZone) RuntimeEnvironment.getApplication();
        zone.sendBroadcast(new Event(BroadcastActions.NM_START));
        // Idling the main looper delivers the queued broadcast, and anything it posts, before the
        // field is read.
        shadowOf(Looper.getMainLooper()).idle();
        Field field = FNBZone.class.getDeclaredField("watchdog");
        field.setAccessible(true);
        FNBZone.Watchdog dog = (FNBZone.Watchdog) field.get(zone);
        // The task is built directly, so each check runs only when the test calls run.
        FNBZone.WatchdogTask check = new FNBZone.WatchdogTask(dog);
        // Taking 120000 ms off makes the session look two minutes idle without waiting.
        dog.lastActivity -= 120000;

        check.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no timeout from the server yet", zone.isRunning());

        // 60000 ms is half of the 120000 ms backdate used below, so the last check is well past
        // it.
        zone.setWatchdogTimeout("60000");
        zone.sendBroadcast(new Event(BroadcastActions.NM_TOUCHED));
        shadowOf(Looper.getMainLooper()).idle();
        check.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a touch keeps the session", zone.isRunning());

        // 120000 ms idle against a 60000 ms timeout, so this check is expected to end the session.
        dog.lastActivity -= 120000;
        check.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(zone.isRunning());
    }
}
