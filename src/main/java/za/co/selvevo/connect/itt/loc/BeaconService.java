/*
 * An Android service that tracks beacon regions and keyed timer tasks, and reports beacon
 * sightings. start launches it with the beacon id and notification text as extras. scheduleTask
 * creates a Timer the first time a task is scheduled and records each task under its key so
 * cancelTask can stop it. reportBeacon runs a BeaconEventTask for sightings that match a region.
 * onCreate registers a Bluetooth state receiver, and onDestroy cancels the timer and unregisters
 * the receiver.
 */
package za.co.selvevo.connect.itt.loc;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.radiusnetworks.ibeacon.IBeaconManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.util.CallEventListener;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class BeaconService extends Service {
  private static final String TAG = BeaconService.class.getSimpleName();
  protected Timer timer;
  private final CallEventListener stateReceiver = new BluetoothStateReceiver(this);

  protected HashMap<String, BeaconRegion> regions = new HashMap<String, BeaconRegion>();
  protected HashMap<String, TimerTask> pendingTasks = new HashMap<String, TimerTask>();

  protected IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(this);

  /**
   * Taking the class lets a subclass of this service be started with the same extras.
   */
  public static void start(Context context, Class<? extends BeaconService> serviceClass,
                           String beaconId, String title, String text) {
    context.startService(
        new Intent(context, serviceClass)
            .putExtra("beaconId", beaconId)
            .putExtra("notificationTitle", title)
            .putExtra("notificationText", text));
  }

  /**
   * Promoting the service to the foreground needs a shown notification; the big-text style lets
   * long text show in full.
   */
  public final void showForegroundNotification(int id, String title, String text) {
    NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext())
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(R.drawable.offline);
    b.setColor(getColor(R.color.teal));
    Notification notification = b.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).build();

    startForeground(id, notification);
  }

  /**
   * An unknown key is a no-op; the entry is removed whether or not a task was found.
   */
  public final void cancelTask(String key) {
    TimerTask task = pendingTasks.get(key);
    if (task != null) {
      task.cancel();
    }
    pendingTasks.remove(key);
  }

  public final void scheduleTask(String key, Long delay, TimerTask task) {
    // The timer is also recreated here after onDestroy has set it to null.
    if (timer == null) {
      timer = new Timer();
    }
    if (timer != null) {
      this.pendingTasks.put(key, task);
      timer.schedule(task, delay);
    }
  }

  public final void reportBeacon(BeaconRegion region, String bleAddress, String beaconId, String hardwareId, String vendor, String lat, String lng) {
    // A sighting counts when the region's address occurs anywhere inside bleAddress.
    if (bleAddress.contains(region.address)) {
      new BeaconEventTask(this, beaconId, hardwareId, region.address, vendor, lat, lng).execute();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients can only start this service, not bind to it.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    StringUtils.registerReceiver(this, stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // the timer only exists once a task has been scheduled
    if (timer != null) {
      // Cancelling discards every task still scheduled on the timer; setting it to null lets a
      // later scheduleTask make a new one.
      timer.cancel();
    }
    timer = null;
    try {
      StringUtils.unregisterReceiver(stateReceiver);
    } catch (Throwable t) {
      // receiver may not be registered
    }
  }
}
