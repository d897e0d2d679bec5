/*
 * Serves as the app-wide object that owns the data, template, icon, account, media and fence
 * handlers. It routes each server action, record and response to the matching handler, and sends
 * outgoing requests as broadcasts for the connection service. ZoneReceiver listens for connection,
 * screen, phone and location broadcasts. From them it keeps the connected and running flags, the
 * ping latency, the location and the watchdog's activity time up to date. On NM_START the caches
 * load and a WatchdogTask runs every 5 seconds. Once a timeout set by the server has passed with
 * no activity, the task posts shutdown to the main thread, which stops services, closes every
 * handler and clears the connect state.
 */
package za.co.selvevo.connect.ghana;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import fnb.cache.AccountCache;
import fnb.cache.CacheStore;
import fnb.cache.CacheType;
import fnb.cache.DataCache;
import fnb.cache.ImageCache;
import fnb.cache.TemplateCache;
import fnb.notification.NotificationHelper;
import fnb.protocol.Request;
import fnb.protocol.Response;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.ConnectNumber;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.IconRecord;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.entity.WebTouchListener;
import za.co.selvevo.connect.ghana.gui.DialerActivity;
import za.co.selvevo.connect.ghana.gui.ZoneWelcomeActivity;
import za.co.selvevo.connect.ghana.gui.util.ConnectState;
import za.co.selvevo.connect.ghana.loc.ActionBarController;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.net.util.media.MediaUploader;
import za.co.selvevo.connect.ghana.push.PushRegistration;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.EventDispatcher;
import za.co.selvevo.connect.ghana.util.Startup;
import za.co.selvevo.connect.ghana.voip.PhoneService;

/**
 * The handler fields are filled in by the constructor, so each handler gets this object before
 * onCreate runs.
 */
public class FNBZone extends Application {

	private final static String classTag = FNBZone.class.getSimpleName();

	/*
	 * cache managers
	 */
	private final DataCache dataHandler = new DataCache(this);
	private final TemplateCache      templateHandler = new TemplateCache(this);
	private final ImageCache    iconHandler = new ImageCache(this);
  private final AccountCache    accountHandler = new AccountCache(this);

	private final MediaUploader  mediaHandler = new MediaUploader(this);
	private final ActionBarController fenceHandler = new ActionBarController(this);
	
	/*
	 * status flags
	 */
	boolean connected;
	/**
	 * Set true only on NM_START; onCreate and shutdown set it back to false.
	 */
	boolean running;
	// while true, pushed messages show no notification
	public boolean notificationsMuted;
	
	// the currently scheduled watchdog task
	AtomicReference<TimerTask> pendingTask = new AtomicReference<>();
	
	/*
	 * watchdog configuration
	 */
	private Watchdog watchdog = new Watchdog(this);           // timestamps and logic associated with watchdog expirations
	private Timer timer = new Timer();            // timer object that manages all of our periodic tasks
	/**
	 * Integer.MAX_VALUE means no reading yet; PHONE_QUALITY sets it and PHONE_STOPPED puts it
	 * back.
	 */
	int pingLatency = Integer.MAX_VALUE;
	
	/**
	 * Set by a "connect" action and cleared by "deleteconnect", PHONE_STOPPED and shutdown, so
	 * callers must handle null.
	 */
	ConnectNumber connectNumber = null;
	/**
	 * Stays null until the first LOCATION_UPDATED broadcast arrives.
	 */
	Location location = null;

	/*
	 * private receiver object to handle intents locally
	 */
	private BroadcastReceiver receiver = new ZoneReceiver(this);
	
	
	/**
	 * Acts only when the adapter's state differs from the one requested; on a device with no
	 * Bluetooth adapter it does nothing.
	 */
	private static void setBluetooth(boolean enable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if (enable) {
				if (!adapter.isEnabled()) { adapter.enable(); }
			}
			else {
				if (adapter.isEnabled()) { adapter.disable(); }
			}
		}
	}

	/*
	 * watchdog management
	 */
	
  // update the current state of the watchdog
	private synchronized void updateWatchdog(final boolean connected, final String method) {
	  // Synchronized like the other watchdog mutators, because it is reached from broadcasts on
	  // the main thread while WatchdogTask reads the same fields on the Timer thread.
	  watchdog.update(connected,method);
	}

	// clears the current connect number and the ping latency
	private void resetConnection() {
		pingLatency = Integer.MAX_VALUE;
		connectNumber = null;
	}
	
	public static void noOp() {
	}

	public static Event emptyEvent() {
		return null;
	}
	
	/*
	 * records activity on the link for the watchdog
	 */
	final synchronized void markActivity() {
	  watchdog.lastActivity = System.currentTimeMillis();
	}
	
	/*
	 * resets the watchdog's activity timestamp
	 */
	final synchronized void markHeartbeat() {
	  watchdog.lastActivity = System.currentTimeMillis();
	}
	
	
	/**
	 * Cancels the watchdog task, so an idle shutdown can no longer fire after the link has
	 * dropped; running is left as it was.
	 */
	final synchronized void disconnect() {
		connected = false;
		
		// stop the watchdog
		watchdog.stop();
	}

	public final Event onTemplate(final Template template) {
		return templateHandler.processTemplate(template);
	}
	
	/**
	 * Picks the handler by the action's type string. Null actions, unknown types, the push-token
	 * and Bluetooth types, and notifications all return null.
	 */
	public final Event dispatchAction(final BaseEntity action) {
		Event ret = null;
		if (action != null) {
			if ("deletepushtoken".equals(action.getType())) {
				PushRegistration.deleteToken(this);
			}
			else if ("deletedatacache".equals(action.getType())) {
				// Empties the stored data cache before the in-memory handler resets, so the reset
				// cannot reload old entries from the store.
				new CacheStore(this).clear(CacheType.DATA);
				ret = dataHandler.reset();
			}
			else if ("deleteparent".equals(action.getType())) {
				ret = dataHandler.handleAction(action);
			}
			else if ("deleteicon".equals(action.getType())) {
				ret = dataHandler.handleAction(action);
			}
			else if ("deletechildren".equals(action.getType())) {
				ret = dataHandler.handleAction(action);
			}
			else if ("moredata".equals(action.getType())) {
				ret = dataHandler.handleAction(action);
			}
			else if ("notification".equals(action.getType())) {
				// Missing attributes become empty strings, so a notification with no title or text
				// is still built.
				final String text = action.getAttribute("text",""); final String title = action.getAttribute("title", ""); 
				final String uiid = action.getAttribute("uiid", ""); 
				// The uiid is the request code, so each uiid has its own PendingIntent and
				// FLAG_UPDATE_CURRENT refreshes only the one of the same uiid.
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, uiid.hashCode(), new Intent(this,ZoneWelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("type", "notification").putExtra("uiid", uiid).putExtra("parent", ""), PendingIntent.FLAG_UPDATE_CURRENT);
			
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(title);
				builder.setContentText(text);
				builder = builder.setSmallIcon(R.drawable.offline);
				NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
				bigText.bigText(text);
				builder = builder.setStyle(bigText);
				builder.setContentIntent(pendingIntent);

				// The mask keeps the low 28 bits of nanoTime, so the id is always in 0 to
				// 268435455 and non-negative, and two notifications rarely share an id, so earlier
				// ones stay on screen.
				NotificationHelper.getInstance(this).show((int)(System.nanoTime()&0xFFFFFFFL), builder.build());
			}
			else if ("startmediaupload".equals(action.getType())) {
				ret = mediaHandler.handleAction(action);
			}
			else if ("deletegeofences".equals(action.getType())) {
				ret = fenceHandler.handleAction(action);
			}
			else if ("deletebeaconfences".equals(action.getType())) {
				ret = fenceHandler.handleAction(action);
			}
			else if ("deletebeaconranges".equals(action.getType())) {
				ret = fenceHandler.handleAction(action);
			}
			else if ("geofence".equals(action.getType())) {
				ret = fenceHandler.handleAction(action);
			}
			else if ("startbluetooth".equals(action.getType())) {
				setBluetooth(true);
			}
			else if ("stopbluetooth".equals(action.getType())) {
				setBluetooth(false);
			}
			else if ("beaconfence".equals(action.getType())) {
				ret = fenceHandler.handleAction(action);
			}
			else if ("beaconrange".equals(action.getType())) {
				ret = fenceHandler.handleAction(action);
			}
			else if ("connect".equals(action.getType())) {
				// store the connect number
				if (action instanceof ConnectNumber) {
					final ConnectNumber number = (ConnectNumber) action;
					ConnectState.save(this, number);
					connectNumber = number;
					mediaHandler.setConnectNumber(number);
					// the phone registers with the number's VoIP account, so calls can be dialled and ring in
					startService(new Intent(this, PhoneService.class).putExtra("command", 100).putExtra("host", number.ip)
							.putExtra("port", number.port).putExtra("username", number.number).putExtra("password", number.password));
					ret = templateHandler.handleAction(action);
				}
			}
			else if ("deleteconnect".equals(action.getType())) {
				// PHONE_RESET is sent before the number is cleared, so listeners still see the old
				// state when they react.
				sendBroadcast(new Event(BroadcastActions.PHONE_RESET));
				ConnectState.clear(this);
				connectNumber = null;
				mediaHandler.setConnectNumber(null);
				ret = templateHandler.handleAction(action);
			}
		}
		return ret;
	}
	
	public final Event handleAccount(final WebTouchListener account) { return accountHandler.handleAccount(account); }
	
	
	
  public final Event handleDataItem(final DataRecord dataItem) {
    return dataHandler.handleRecord(dataItem);
  }
  
  public final Event handleIconItem(final IconRecord iconItem) {
    return iconHandler.handleIcon(iconItem);
  }

	/*
   * response handler that takes a master request and inspects the various 
   * responses associated with all operations 
   */
	
	public final void handleResponse(final Request request, final Response response) {
	  // A null response is ignored.
	  if (response == null) {
	    /* do nothing */
	  }
		else if ("fester.authentication.logon".equals(response.getMethod())) {
			// logon responses are not processed here
		}
		else if (("fester.ui.get".equals(response.getMethod()))) {
			// ui responses are not processed here
		}
		else if (("fester.icons.get".equals(response.getMethod()))) {
		  // Code 96 on an icon request makes the icon handler reload, using the content of the
		  // original request.
		  if (response.getCode() == 96) iconHandler.reload(request.content);
		}
		else {
			final int code = response.getCode();

			// Push registration responses get neither an error broadcast nor data handling.
			if (!"fester.push.register".equals(response.getMethod())) {
				// Codes 0, 99 and 96 are not treated as errors; for example, code 5 sends
				// DM_ERROR, and the data handler still receives the response below.
				if (code != 0 && code != 99 && code != 96) {
  				sendBroadcast(new Event(BroadcastActions.DM_ERROR)
  				.withExtra("request", response.getMethod())
  				.putExtra("code", response.getCode())
  				.putExtra("message", response.getMessage()));
				}
				// Any events the data handler returns are collected and broadcast together.
				final EventDispatcher events = new EventDispatcher();
				events.add(dataHandler.handleResponse(request, response));
				events.send(this);
			}
		}
	}
	
	public final void setWatchdogTimeout(String timeout) {
	  try {
	    // Only plain digits pass, so "-5" or "30s" leave the current timeout as it is. "0" passes
	    // the regex but fails the check for a value above zero, and too many digits or a null
	    // string throw, and the throw is swallowed.
	    if (timeout.matches("\\d+")) { // make sure it's a valid number
	      long timeoutInMS = Long.parseLong(timeout);
	      if (timeoutInMS > 0) {
	        watchdog.timeout = timeoutInMS;
	      }
	    }
	  }
	  catch (Throwable t) { }
	}
	
	/**
	 * Unsigned request; the transaction code travels as "tag" so the reply can be matched to the
	 * request.
	 */
	public final void sendRequest(final String transactionCode, final String methodName, final Parent parent) {
		sendBroadcast(new Action(ActionNames.CM_REQUEST).withExtra("request", methodName).putExtra("signed", false).putExtra("parent", parent).putExtra("tag", transactionCode));
	}

	public final void sendRequestWithData(final String transactionCode, final String methodName, final Parent parent, final MoreData data) {
		sendBroadcast(new Action(ActionNames.CM_REQUEST).withExtra("request", methodName).putExtra("signed", false).putExtra("parent", parent).putExtra("moredata",data).putExtra("tag", transactionCode));
	}

	public final void sendKeyRequest(final String methodName, final Key key) {
	  sendBroadcast(new Action(ActionNames.CM_REQUEST).withExtra("request", methodName).putExtra("signed", false).putExtra("key", key));
	}
	
	public final void sendSignedRequest(final String method, final Key key, final Parent parent) {
	  sendBroadcast(new Action(ActionNames.CM_REQUEST).putExtra("signed", true).putExtra("request", method).putExtra("key", key).putExtra("parent", parent));
	}

	public final void submitForms(final String method, final Key key, final Parent parent, final Form... forms) {
	  // Gives the broadcast its own array, so changes the caller later makes to the forms array do
	  // not reach it.
	  final Form[] copy = new Form[forms.length];
	  for (int i = 0 ; i < forms.length ; i ++) { copy[i] = forms[i]; }

	  sendBroadcast(new Action(ActionNames.CM_SUBMIT).withExtra("type", method).putExtra("signed", true).putExtra("key", key).putExtra("parent", parent).putExtra("form", copy));
	}
  
  public final boolean isConnected() {
    return connected;
  }
	
	/*
	 * processing db and asset calls
	 */
	
	public final Event processAction(final BaseEntity action) {
		return templateHandler.processAction(action);
	}
	
	public final Event processDataItem(final DataRecord item) {
		return dataHandler.processRecord(item);
	}

	
	/* 
	 * status methods
	 */
	
	public final boolean isRunning() {
		return running;
	}
	
	
	/* 
	 * access methods
	 */
	
	public final DataCache getDataHandler() {
		return dataHandler;
	}

	public final TemplateCache getTemplateHandler() {
		return templateHandler;
	}
	
	public final MediaUploader getMediaHandler() {
		return mediaHandler;
	}
	
	public final ImageCache getIconHandler () {
	  return iconHandler;
	}
	
	public final AccountCache getAccountHandler() {
	  return accountHandler;
	}
	
	public final ActionBarController getFenceHandler() {
		return fenceHandler;
	}
	
	public final ConnectNumber getConnectNumber() {
		return connectNumber;
	}

	public final int getPingLatency() {
		return pingLatency;
	}



	public final Location getLocation() { return location; }

	/**
	 * The first load that throws stops the remaining loads, and the watchdog is still scheduled.
	 */
	public final void startWatchdog() {
	  try {
	    dataHandler.load();
	    templateHandler.load();
	    iconHandler.load();
	    accountHandler.load(this);
	  }
	  catch (Throwable oops) {} // move on

	  // replace any running watchdog task with a fresh one
	  final WatchdogTask task = new WatchdogTask(watchdog);
	  // The atomic swap leaves only one task scheduled even if NM_START arrives twice; the old
	  // task is cancelled.
	  final TimerTask previous = pendingTask.getAndSet(task);
	  if (previous != null) {
	    previous.cancel();
	  }
	  // Both times are reset so that idle time counts from now; the first check runs 5 seconds
	  // later.
	  watchdog.lastActivity = System.currentTimeMillis();
	  watchdog.startTime = System.currentTimeMillis();
	  timer.schedule(task, 5000L, 5000L);
	}
	
	/**
	 * Runs on the main thread when WatchdogTask fires, as well as for any direct caller.
	 */
	public final void shutdown() {
		connected = false;
		running = false;
		
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		connectNumber = null;
		ConnectState.clear(this);
		
		stopService(new Intent(this, CM.class));
		stopService(new Intent(this, PhoneService.class));

		templateHandler.close();
		dataHandler.close();
		iconHandler.close();
		mediaHandler.close();
		fenceHandler.close();
		// Cancels the watchdog task, so one expiry triggers only one shutdown.
		watchdog.stop();
		ImageCache.clearAll();
	}

	// activates push notification
	public final void registerPush() {
		// A device that is already registered sends its existing id to the connection service;
		// otherwise registration starts, and the id arrives later.
		PushRegistration.init();
		if (PushRegistration.isRegistered(this)) {
			sendBroadcast(new Action(ActionNames.CM_GCM_REGISTERED).withExtra("registrationId", PushRegistration.getRegistrationId(this)));
		}
		else {
			PushRegistration.register(this);
		}
	}
	
	@Override
	public void onCreate() {
		// Startup.init runs before super.onCreate, ahead of any other setup.
		Startup.init();
		super.onCreate();
		
		/*
		 * create local receiver
		 */
		registerReceiver(receiver, new Event.Filter(BroadcastActions.CM_ONLINE));
		// One receiver object handles every filter, so each broadcast below ends up in
		// ZoneReceiver.onReceive.
		registerReceiver(receiver, new Event.Filter(BroadcastActions.CM_OFFLINE));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.CM_CONNECTING));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.CM_DISCONNECTED));
		registerReceiver(receiver, new Action.Filter(ActionNames.CM_EVENT));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.NM_START));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.NM_TOUCHED));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.NM_BACKGROUND));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.NM_FOREGROUND));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.PHONE_QUALITY));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.PHONE_STOPPED));
		registerReceiver(receiver, new Event.Filter(BroadcastActions.LOCATION_UPDATED));
		
		/*
		 * disable dialer
		 */
    try { getPackageManager().setComponentEnabledSetting(new ComponentName(this,DialerActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); } catch (Throwable t) {} 
		
		// Both flags start false; ZoneReceiver sets them as the app starts and connects.
		connected = false;
		running = false;
	}
	
	@Override
	public void onTerminate() {
		// Cancels the watchdog task so the Timer stops checking for idle time.
		watchdog.stop();
		super.onTerminate();
	}

	/*
	 * timestamps and logic of the watchdog: with a timeout from the server, a session idle for
	 * longer than it is shut down
	 */
	static final class Watchdog {
		/**
		 * Gives update a way to write the connected flag and gives stop a way to reach
		 * pendingTask.
		 */
		final FNBZone zone;
		long lastActivity;
		long startTime;
		// 0 until the server sets one: no expiry
		long timeout;

		Watchdog(FNBZone zone) {
			this.zone = zone;
		}

		// records the state of the link; a link that comes up counts as activity
		void update(boolean connected, String method) {
			zone.connected = connected;
			if (connected) {
				lastActivity = System.currentTimeMillis();
			}
		}

		/**
		 * The swap to null makes a second stop do nothing; the Timer itself stays alive for the
		 * next startWatchdog.
		 */
		void stop() {
			final TimerTask task = zone.pendingTask.getAndSet(null);
			if (task != null) {
				task.cancel();
			}
		}
	}

	static final class WatchdogTask extends TimerTask {
		private final Watchdog dog;

		WatchdogTask(Watchdog dog) {
			this.dog = dog;
		}

		@Override
		public void run() {
			// Runs on the Timer thread. With timeout 60000 and the last activity 61000 ms ago,
			// 61000 > 60000, so shutdown is posted to the main looper; with timeout 0 it never
			// fires.
			if (dog.timeout > 0 && System.currentTimeMillis() - dog.lastActivity > dog.timeout) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dog.zone.shutdown();
					}
				});
			}
		}
	}

	/*
	 * keeps the status flags, the watchdog and the link's signal level in step with the
	 * connection, the screens and the phone
	 */
	static final class ZoneReceiver extends BroadcastReceiver {
		private final FNBZone zone;

		ZoneReceiver(FNBZone zone) {
			this.zone = zone;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// CM_EVENT is an Action rather than a BroadcastActions event, so it is checked first;
			// any traffic from the connection service counts as a heartbeat.
			if (ActionNames.CM_EVENT == ActionNames.fromMessage(intent)) {
				zone.markHeartbeat();
				return;
			}
			final BroadcastActions event = BroadcastActions.fromMessage(intent);
			if (event == null) {
				// Broadcasts that match no known event are ignored.
				return;
			}
			switch (event) {
				case CM_ONLINE:
					// Marks the link as up and counts it as activity, then makes sure push
					// registration is current.
					zone.updateWatchdog(true, intent.getAction());
					zone.registerPush();
					break;
				case CM_OFFLINE:
				case CM_CONNECTING:
					// Losing the link or reconnecting only clears the flag; the watchdog keeps
					// running.
					zone.updateWatchdog(false, intent.getAction());
					break;
				case CM_DISCONNECTED:
					zone.disconnect();
					break;
				case NM_START:
					// running is set before the caches load, so isRunning is already true while
					// startWatchdog runs.
					zone.running = true;
					zone.startWatchdog();
					break;
				case NM_TOUCHED:
					// A touch on the screen counts as user activity and pushes the idle shutdown
					// further away.
					zone.markActivity();
					break;
				case NM_BACKGROUND:
					// Tells the connection service the app has gone to the background.
					zone.sendBroadcast(new Action(ActionNames.CM_BACKGROUND));
					break;
				case NM_FOREGROUND:
					zone.markActivity();
					zone.sendBroadcast(new Action(ActionNames.CM_FOREGROUND));
					break;
				case PHONE_QUALITY:
					// If the broadcast has no "latency" extra, the latency goes back to
					// Integer.MAX_VALUE.
					zone.pingLatency = intent.getIntExtra("latency", Integer.MAX_VALUE);
					break;
				case PHONE_STOPPED:
					// When the phone stops, the connect number and the latency are dropped
					// together.
					zone.resetConnection();
					break;
				case LOCATION_UPDATED:
					// Overwrites the last location; a broadcast without the extra sets it to null.
					zone.location = intent.getParcelableExtra("location");
					break;
				default:
					break;
			}
		}
	}
}
