/*
 * Base service for beacon monitoring. start packs a beacon id and notification strings into an
 * intent for a concrete service class, and startForegroundNotification keeps that service in the
 * foreground. Named timer tasks share one Timer that is created lazily; they are tracked in
 * timerTasks so cancelTimer can find them by name. regionStates holds the last transition per
 * fence for subclasses. onCreate registers a Bluetooth state receiver, and onDestroy cancels the
 * timer and unregisters that receiver.
 */
package za.co.selvevo.connect.ghana.loc;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import za.co.selvevo.connect.ghana.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconService extends Service {
    // private member data
    private static final String TAG = BeaconService.class.getSimpleName();

    /**
     * Built with this service; registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
    /**
     * Last transition seen per fence id; MonitorService uses it to report only first states and
     * changes.
     */
    protected HashMap<String, GeofenceTransition> regionStates = new HashMap<String, GeofenceTransition>();
    /**
     * Entries are removed only by cancelTimer, so a task that has already run stays listed until
     * its name is cancelled.
     */
    protected HashMap<String, TimerTask> timerTasks = new HashMap<String, TimerTask>();
    /**
     * Fetched when the service object is constructed, before onCreate runs.
     */
    protected com.radiusnetworks.ibeacon.IBeaconManager beaconManager = com.radiusnetworks.ibeacon.IBeaconManager.getInstanceForApplication(this);
    /**
     * Created on the first scheduleTimer; onDestroy cancels it and sets it to null, so a later
     * schedule would create a fresh Timer.
     */
    protected Timer timer= null;

    // public methods
    public static void start(Context context, Class clazz, String beaconId, String notificationTitle, String notificationText) {
        // clazz is the concrete service to start; the three extra keys are the ones
        // MonitorService.onStartCommand reads back.
        Intent serviceIntent = new Intent(context, clazz);
        serviceIntent.putExtra("beaconId", beaconId);
        serviceIntent.putExtra("notificationTitle", notificationTitle);
        serviceIntent.putExtra("notificationText", notificationText);
        context.startService(serviceIntent);
    }

    // helpers

    public final void startForegroundNotification(int notificationId, String notificationTitle, String notificationText) {

        // build notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(notificationText);
        notificationBuilder.setSmallIcon(R.drawable.offline);
        // BigTextStyle shows the full text when the notification is expanded, and startForeground
        // needs a built notification.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationText);

        // start service in foreground
        startForeground(notificationId, notificationBuilder.setStyle(bigTextStyle).build());

    }

    public final void cancelTimer(String name) {
        TimerTask task = timerTasks.get(name);
        if (task != null) {
            // Cancelling a task that has already run or been cancelled has no effect, and remove
            // also copes with names that were never scheduled.
            task.cancel();
        }
        timerTasks.remove(name);
    }

    public final void scheduleTimer(final String name, Long delay, final TimerTask task) {
        if (timer == null) {
            timer = new Timer();
        }
        if (timer != null) {
            // Putting a task under an existing name replaces the map entry without cancelling the
            // old task, so callers cancel first. Timer.schedule throws if the task was ever
            // scheduled before, and a null delay fails on unboxing.
            timerTasks.put(name, task);
            timer.schedule(task, delay);
        }
    }

    public final void reportState(GeofenceTransition transition, String trigger, String type, String parent, String uuid, String major, String minor) {
        // contains is a substring match on the fence's event list, so a null trigger throws.
        if (trigger.contains(transition.getEventName())) {
            new StateReportTask(this, type, parent, transition.getEventName(), uuid, major, minor).execute();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // A cancelled Timer drops all its pending tasks and cannot be reused, which is why the
            // field is cleared.
            timer.cancel();
        }
        timer = null;
        try {
            // unregisterReceiver throws if the receiver is not registered; every throwable is
            // swallowed so teardown finishes.
            unregisterReceiver(stateReceiver);
        } catch (Throwable t) {
        }
    }
}
