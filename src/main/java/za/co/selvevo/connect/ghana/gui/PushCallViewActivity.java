/*
 * Runs the in-call screen: it answers or places a call through PhoneService, shows the call's
 * length, and drives speaker, microphone level and keypad tones. With the "answer" command,
 * onCreate answers the forwarded number. Otherwise the template decides between dialling at once
 * and asking through a CallDialog, whose dismiss listener places the call. Requests go to
 * PhoneService as one-shot PendingIntents with a numeric "command" extra, and progress comes back
 * as broadcasts to CallEventReceiver. Audio and window state saved in onCreate is restored in
 * onDestroy, and the volume stream and wake lock set in onResume are undone in onPause.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import fnb.voip.VolumeConverter;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.ConnectNumber;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.util.DtmfTones;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.voip.PhoneService;

public class PushCallViewActivity extends ZoneActivity
{
	private static final String tag = PushCallViewActivity.class.getSimpleName();

	static final int digitButtonIds[] = { R.id.D0, R.id.D1, R.id.D2, R.id.D3, R.id.D4, R.id.D5, R.id.D6, R.id.D7, R.id.D8, R.id.D9, R.id.star, R.id.hash };

	TextView statusView;

	/**
	 * Dim amount read in onCreate. setScreenDimmed returns to it when the proximity sensor clears,
	 * and onDestroy writes it back.
	 */
	float originalDimAmount;

	float originalBrightness;
	/**
	 * Audio mode and speakerphone state from before the call, restored in onDestroy.
	 */
	private int originalAudioMode;
	private boolean originalSpeakerphone;

	/**
	 * Created in onCreate and cancelled in onDestroy. Its thread runs DurationUpdateTask.
	 */
	Timer timer;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Holds the current DurationUpdateTask. startCallTimer swaps it and onDestroy takes it, and
	 * each cancels the task it removes.
	 */
	AtomicReference durationTask;

	/**
	 * Call start in epoch milliseconds. The three fields below are the last parts shown, which
	 * updateDuration compares against so it can skip unchanged text.
	 */
	long startTime;
	long hours;
	long minutes;
	long seconds;
	private ToneGenerator toneGenerator;
	/**
	 * The volume stream that was in force before onResume switched to the voice-call stream;
	 * onPause puts it back.
	 */
	private int volumeStream = AudioManager.STREAM_RING;
	
	private BroadcastReceiver callEventReceiver = new CallEventReceiver(this);
	private SensorEventListener proximityListener = new ProximitySensorListener(this);
	private PhoneStateListener phoneStateListener = new PhoneStateMonitor(this);

	/**
	 * Empty until onCreate fills them. onResume shows displayName, or the cleaned number when the
	 * name is empty.
	 */
	private String callNumber = "";
	private String displayName = "";

	/**
	 * Splits the time since startTime into parts. For example, 3,725,000 ms gives seconds 3725 %
	 * 60 = 5, minutes 62 % 60 = 2 and hours 1, shown as "1:02:05". Under an hour, 125,000 ms shows
	 * "2:05". The text is rewritten only when a part changes, so with 500 ms ticks roughly every
	 * other tick writes nothing.
	 */
	final synchronized void updateDuration()
	{
		long duration = System.currentTimeMillis() - startTime;

		long newSeconds = (duration / 1000L) % 60;
		long newMinutes = (duration / (60 * 1000L)) % 60;
		long newHours = duration / (60 * 60 * 1000L);

		if ((hours != newHours) || (minutes != newMinutes) || (seconds != newSeconds))
		{
			hours = newHours;
			minutes = newMinutes;
			seconds = newSeconds;

			if (hours > 0)
			{
				statusView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
			}
			else
			{
				statusView.setText(String.format("%d:%02d", minutes, seconds));
			}
		}
	}

	/**
	 * True when either Wi-Fi or mobile data reports CONNECTED. A missing NetworkInfo for a type
	 * counts as not connected. onCreate uses this to decide whether a dialog offering a call over
	 * data is shown.
	 */
	private boolean isNetworkConnected()
	{
		boolean connected = false;

		ConnectivityManager connectivityManager;

		connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetworkInfo;

		wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		connected |= (wifiNetworkInfo != null) && (wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED);

		NetworkInfo gprsNetworkInfo;

		gprsNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		connected |= (gprsNetworkInfo != null) && (gprsNetworkInfo.getState() == NetworkInfo.State.CONNECTED);

		return connected;
	}

	/**
	 * Shows the rejection, then CallRejectedTask finishes the screen about two seconds later.
	 */
	static void onCallRejected(PushCallViewActivity activity)
	{
		activity.statusView.setText("Call Rejected");
		new CallRejectedTask(activity, (byte) 0).execute(new Void[0]);
	}

	static void applyMicVolume(PushCallViewActivity activity, int level)
	{
		activity.sendMicVolume(level);
	}

	/**
	 * Resets the counters and shows "0:00" at once, then schedules a fresh DurationUpdateTask to
	 * run after 500 ms and every 500 ms after that. getAndSet swaps the task atomically and the
	 * old one is cancelled, so a repeated PHONE_ANSWERED leaves only one task ticking. Needs the
	 * timer and durationTask created in onCreate.
	 */
	static void startCallTimer(PushCallViewActivity activity, long startTime)
	{
		activity.startTime = startTime;
		activity.hours = 0L;
		activity.minutes = 0L;
		activity.seconds = 0L;
		activity.statusView.setText("0:00");

		DurationUpdateTask task = new DurationUpdateTask(activity);
		TimerTask previousTask = (TimerTask)activity.durationTask.getAndSet(task);
		if (previousTask != null)
		{
			previousTask.cancel();
		}
		activity.timer.schedule(task, 500L, 500L);
	}

	/**
	 * Hands the number to the system dialer as a tel: call, then broadcasts a CM_EVENT of type
	 * "GSM.OUTGOING" with the cleaned number, then closes this screen.
	 */
	static void placeGsmCall(PushCallViewActivity activity, String number)
	{
		activity.startActivity(new Intent().setAction("android.intent.action.CALL").setData(Uri.parse("tel:" + number)));
		activity.sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "GSM.OUTGOING")
				.withExtra("value", StringUtils.cleanNumber(number)));
		activity.finish();
	}

	/**
	 * Sends command 102 with the calluser element's ip, port, number and password, plus the
	 * dialled number as "msisdn".
	 */
	static void placeDirectCall(PushCallViewActivity activity, String number, Template.TemplateElement element)
	{
		activity.statusView.setText("Calling...");

		// isCallConfigValid has already required the port to be digits only. A digit string too
		// large for an int would still make parseInt throw, and that happens here, before the try.
		Intent i = new Intent(activity, PhoneService.class)
		.putExtra("command", 102)
		.putExtra("host", element.getAttribute("ip"))
		.putExtra("port", Integer.parseInt(element.getAttribute("port")))
		.putExtra("username", element.getAttribute("number"))
		.putExtra("password", element.getAttribute("password"))
		.putExtra("msisdn", number);

		try
		{
			PendingIntent.getService(activity, 0, i, PendingIntent.FLAG_ONE_SHOT).send();
		}
		catch (Throwable e)
		{

		}
	}

	/**
	 * Dimmed sets dimAmount to 1.0 and brightness to 0.01; undimmed restores the values saved in
	 * onCreate. The changed attributes are applied 100 ms later by WindowAttributesUpdater, posted
	 * on the current thread's looper.
	 */
	static void setScreenDimmed(PushCallViewActivity activity, boolean dimmed)
	{
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		attributes.dimAmount = dimmed ? 1.0F : activity.originalDimAmount;
		attributes.screenBrightness = dimmed ? 0.01F : activity.originalBrightness;
		new Handler().postDelayed(new WindowAttributesUpdater(activity, attributes), 100L);
	}

	static boolean hasValidCallConfig(Template.TemplateElement element)
	{
		return isCallConfigValid(element);
	}

	private void sendMicVolume(int level)
	{
		sendBroadcast(new Action(ActionNames.AUDIO_MIC_VOLUME).putExtra("level", level));
	}

	/**
	 * Uses the same "settings" file and "microphone" key that onCreate reads, so the level carries
	 * over to the next call. commit writes synchronously.
	 */
	static void saveMicVolume(PushCallViewActivity activity, int level)
	{
		SharedPreferences.Editor editor = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE).edit();
		editor.putInt("microphone", level);
		editor.commit();
	}

	/**
	 * Checks, in order, that the element exists and that its number, password, ip and port
	 * attributes are non-empty, with port made only of digits. For example, "5060" passes, while
	 * "50a" or "-1" fails. placeDirectCall relies on this check having passed.
	 */
	private static boolean isCallConfigValid(Template.TemplateElement element)
	{
		if (element == null)
		{
			return false;
		}

		if (StringUtils.isEmpty(element.getAttribute("number")))
		{
			return false;
		}

		if (StringUtils.isEmpty(element.getAttribute("password")))
		{
			return false;
		}

		if (StringUtils.isEmpty(element.getAttribute("ip")))
		{
			return false;
		}

		if (StringUtils.isEmpty(element.getAttribute("port")))
		{
			return false;
		}

		if (!element.getAttribute("port").matches("\\d+"))
		{
			return false;
		}

		return true;
	}

	/**
	 * Shows "Calling..." and then sends command 103 with the number as "msisdn". A failed send is
	 * ignored and leaves that text in place.
	 */
	final void dialNumber(String number)
	{
		statusView.setText("Calling...");

		Intent i = new Intent(this, PhoneService.class)
		.putExtra("command", 103)
		.putExtra("msisdn", number);

		try
		{
			PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT).send();
		}
		catch (Throwable e)
		{
      	  
		}
	}

	/**
	 * Sends command 105 with request code 105, then finishes whether or not the send worked. Both
	 * the hang-up button and PhoneStateMonitor call this.
	 */
	final void hangUp()
	{
		try
		{
			Intent i = new Intent(this, PhoneService.class)
			.putExtra("command", 105);

			PendingIntent.getService(this, 105, i, PendingIntent.FLAG_ONE_SHOT).send();
		}
		catch (Throwable e)
		{
	       	  
		}

		finish();
	}
	
	@Override
	protected final int getLayoutId()
	{
		return R.layout.zone_template_call_view;
	}
	
	@Override
	protected final boolean hasDrawer()
	{
		return false;
	}

	@Override
	protected final boolean hasMenu()
	{
		return false;
	}
	
	@Override
	protected final ZoneActivity getRootActivity()
	{
		return this;
	}

	/**
	 * Without a template the screen closes. Otherwise the title comes from the template's
	 * title/text value, defaulting to R.string.title. The template is then passed to the base
	 * class along with the application's ping latency and location.
	 */
	@Override
	protected final void refreshScreen()
	{
		if(template == null)
		{
			finish();
		}
		else
		{
			final TextView titleTextView = (TextView)findViewById(R.id.title);

			if (titleTextView != null)
			{
				titleTextView.setText(template.getValueOr("title", "text", getString(R.string.title)));
			}

			dispatchTemplate(template);
			setupDrawer(template);
			dispatchTemplateForResult(template, ((FNBZone)getApplication()).getPingLatency());

			dispatchTemplateWithLocation(template, ((FNBZone)getApplication()).getLocation());
		}
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Toggles speakerphone, then marks the button selected from the state read back after
			// the change.
			case R.id.speaker:
			{
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

				boolean enabled = audioManager.isSpeakerphoneOn();
				View speaker = findViewById(R.id.speaker);

				audioManager.setSpeakerphoneOn(!enabled);
				speaker.setSelected(audioManager.isSpeakerphoneOn());
				break;
			}

			case R.id.D0:
			case R.id.D1:
			case R.id.D2:
			case R.id.D3:
			case R.id.D4:
			case R.id.D5:
			case R.id.D6:
			case R.id.D7:
			case R.id.D8:
			case R.id.D9:
			case R.id.star:
			case R.id.hash:
			{
				// Each keypad button carries its digit as its tag. DtmfTones maps the digit to a
				// tone, which plays for 100 ms when both the mapping and the generator exist. The
				// digit is sent as command 107 whether or not a tone played.
				String digit = (String)view.getTag();
	
				Integer toneId = DtmfTones.digitTones.get(digit);
				if (toneId != null)
				{
					if(toneGenerator != null)
					{
						toneGenerator.startTone(toneId, 100);
					}
				}
	
				try
				{
					Intent i = new Intent(this, PhoneService.class)
					.putExtra("command", 107)
					.putExtra("digit", digit);
	
					PendingIntent.getService(this, 107, i, PendingIntent.FLAG_ONE_SHOT).send();
				}
				catch (Throwable e)
				{
			      	  
				}
	
				break;
			}
	
			case R.id.hangup:
			{
				hangUp();
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// force portrait mode
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams attributes = getWindow().getAttributes();

		// Uses the DTMF stream at volume 60 on ToneGenerator's 0–100 scale; onDestroy releases it.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 60);

		statusView = (TextView)findViewById(R.id.status);

		// Must exist before the receivers below are registered, because PHONE_ANSWERED calls
		// startCallTimer, which uses both the timer and the task holder.
		timer = new Timer();
		durationTask = new AtomicReference();

		originalDimAmount = attributes.dimAmount;
		originalBrightness = attributes.screenBrightness;

    	Intent intent = getIntent();
    	
		// The answer route, used by IncomingCall and PushCall. The number and the display name
		// both come from "number", and command 104 answers the call. Any other start depends on
		// the template, and with neither, no call is placed.
		if ((intent != null) && "answer".equals(getIntent().getStringExtra("command")))
		{
			callNumber = intent.getStringExtra("number");
			displayName = intent.getStringExtra("number");

			Intent i = new Intent(this, PhoneService.class)
			.putExtra("command", 104)
			.putExtra("msisdn", callNumber);

			try
			{
				PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT).send();
			}
			catch (Throwable e)
			{
	      	  
			}
		}
		else if (template != null)
		{
			// pick how to place the call; falls back to the fallback dialog
			callSetup:
			{
				// Each route that handles the call breaks out of the labelled block, and reaching
				// its end shows FallbackCallDialog. A valid calluser element takes priority over
				// the connect number: with a network it offers DirectCallDialog, and without one
				// it falls through to the fallback, even when a connect number exists.
				Template.TemplateElement element = template.getElement("calluser");
				ConnectNumber connectNumber = ((FNBZone)getApplication()).getConnectNumber();
		
				callNumber = template.getValueOr("callnumber", "number", "");
				displayName = template.getValueOr("callnumber", "display", "");
		
				if (PushCallViewActivity.isCallConfigValid(element))
				{
					if (isNetworkConnected())
					{
						DirectCallDialog dialog = new DirectCallDialog(this);
		
						dialog.setOnDismissListener(new DirectCallDismissListener(this, dialog, element, callNumber));
						dialog.show();
						break callSetup;
					}
				}
				else if (connectNumber != null)
				{
					String callSignalThreshold = ((FNBZone) getApplication()).getTemplateHandler().getProperty("voip.signal.level.threshold");
					// The threshold defaults to 100 when the property is missing or not all
					// digits. The level compared against it is the ping latency. With a threshold
					// of 150, a latency of 80 dials at once; a latency of 300 offers
					// MobileCallDialog if a network is connected, and otherwise falls to the
					// fallback.
					int signalThreshold = ((callSignalThreshold != null) && callSignalThreshold.matches("\\d+")) ? Integer.parseInt(callSignalThreshold) : 100;
		
					int signalLevel = ((FNBZone)getApplication()).getPingLatency();
		
					boolean connectionForced = signalLevel <= signalThreshold;
		
					if (connectionForced)
					{
						dialNumber(callNumber);
		
						break callSetup;
					}
		
					if (isNetworkConnected())
					{
						MobileCallDialog dialog = new MobileCallDialog(this);
		
						dialog.setOnDismissListener(new MobileCallDismissListener(this, dialog, callNumber));
						dialog.show();
						break callSetup;
					}
				}

				FallbackCallDialog dialog = new FallbackCallDialog(this);
	
				dialog.setOnDismissListener(new FallbackCallDismissListener(this, dialog, callNumber));
				dialog.show();
			}
		}
		
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		if (sensorManager != null)
		{
			// The listener is registered on every proximity sensor found, and onDestroy
			// unregisters it from all of them at once.
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			if (sensors != null)
			{
				for (Sensor sensor : sensors)
				{
					sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}

		AudioManager audioManager= (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		String phoneManufacturer = Build.MANUFACTURER;
		String phoneModel = Build.MODEL;
		if ("motorola".equalsIgnoreCase(phoneManufacturer))
		{
			if ("milestone".equalsIgnoreCase(phoneModel))
			{

			}
		}
		if ("samsung".equalsIgnoreCase(phoneManufacturer))
		{
			if ("GT-I9100".equalsIgnoreCase(phoneModel))
			{

			}
		}
		if ("samsung".equalsIgnoreCase(phoneManufacturer))
		{
			if ("Nexus S".equalsIgnoreCase(phoneModel))
			{

			}
		}

		String inCallMode = ((FNBZone) getApplication()).getTemplateHandler().getProperty("mode.in.call");
		if ("true".equals(inCallMode))
		{
		}
		if ("false".equals(inCallMode))
		{
		}

		// Saves the audio state for onDestroy before turning the speaker off, so each call starts
		// on the earpiece.
		if (audioManager != null)
		{
			originalAudioMode = audioManager.getMode();
			originalSpeakerphone = audioManager.isSpeakerphoneOn();

			audioManager.setSpeakerphoneOn(false);
		}

		SharedPreferences settings = getSharedPreferences("settings", Activity.MODE_PRIVATE);

		FNBZone zone = (FNBZone)getApplication();
		// The starting level comes from the template's microphone.volume property through
		// VolumeConverter. A level saved by the slider takes precedence over it.
		int micInitValue = VolumeConverter.parseLevel(zone.getTemplateHandler().getProperty("microphone.volume"));

		int micVolume = settings.getInt("microphone", micInitValue);

		SeekBar seekBar = (SeekBar)findViewById(R.id.slider);

		// Sent before the slider is set up, so the level applies even when the layout has no
		// slider.
		sendMicVolume(micVolume);

		if (seekBar != null)
		{
		    final int maxMicVolume = 10;
			// The slider runs from 0 to 10. The listener is attached after setProgress, so this
			// initial value is not sent twice.
			seekBar.setMax(maxMicVolume);
			seekBar.setProgress(micVolume);
			seekBar.setOnSeekBarChangeListener(new MicVolumeListener(this, seekBar));
		}

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// One receiver handles all three actions. The single unregisterReceiver in onDestroy
		// removes every filter registered for it.
		registerReceiver(callEventReceiver, new Event.Filter(BroadcastActions.PHONE_ANSWERED));
		registerReceiver(callEventReceiver, new Event.Filter(BroadcastActions.PHONE_REJECTED));
		registerReceiver(callEventReceiver, new Event.Filter(BroadcastActions.PHONE_HUNGUP));

		if (telephonyManager != null)
		{
			// Watches the mobile call state, so PhoneStateMonitor can hang up this call when a
			// mobile call goes off-hook.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(callEventReceiver);

		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(proximityListener);
		}

		if (audioManager != null)
		{
			audioManager.setSpeakerphoneOn(originalSpeakerphone);
			audioManager.setMode(originalAudioMode);
		}

		if (toneGenerator != null)
		{
			toneGenerator.release();
		}

		if (telephonyManager != null)
		{
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		// The current task is cancelled first, then the timer, which discards any remaining
		// scheduled ticks.
		TimerTask durationTaskValue = (TimerTask)durationTask.getAndSet(null);
		if (durationTaskValue != null)
		{
			durationTaskValue.cancel();
		}
		timer.cancel();

		// Writes back the dim and brightness saved in onCreate, in case the proximity sensor left
		// the screen dimmed.
		WindowManager.LayoutParams attributes = getWindow().getAttributes();

		attributes.dimAmount = originalDimAmount;
		attributes.screenBrightness = originalBrightness;

		getWindow().setAttributes(attributes);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Hands the volume keys back to the stream saved in onResume.
		setVolumeControlStream(volumeStream);
		if(wakeLock != null)
		{
			wakeLock.release();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		PowerManager powerManager = (PowerManager)getSystemService(Activity.POWER_SERVICE);
		if (powerManager != null)
		{
			// A new wake lock is created on every resume and released in onPause.
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
			wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "za.co.selvevo.connect.ghana.InCall");
			wakeLock.acquire();
		}

		TextView titleTextView = (TextView)findViewById(R.id.title);
		if (titleTextView != null)
		{
			// Prefers the display name and otherwise uses the cleaned call number; either way the
			// data handler formats it.
			String text = StringUtils.isEmpty(displayName) ? StringUtils.cleanNumber(callNumber) : displayName;
			titleTextView.setText(((FNBZone)getApplication()).getDataHandler().formatNumber(text));
		}

		// Saved before switching so onPause can restore it. While the screen is in front, the
		// volume keys adjust call volume.
		volumeStream = getVolumeControlStream();
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);


	}

	// the call's progress: an answer starts the timer, a rejection is shown, a hang-up closes the screen
	static final class CallEventReceiver extends BroadcastReceiver
	{
		private final PushCallViewActivity activity;

		CallEventReceiver(PushCallViewActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			BroadcastActions event = BroadcastActions.fromMessage(intent);
			if (event == BroadcastActions.PHONE_ANSWERED)
			{
				// Uses the sender's "start" time when given, and otherwise the current time.
				startCallTimer(activity, intent.getLongExtra("start", System.currentTimeMillis()));
			}
			else if (event == BroadcastActions.PHONE_REJECTED)
			{
				onCallRejected(activity);
			}
			else if (event == BroadcastActions.PHONE_HUNGUP)
			{
				activity.finish();
			}
		}
	}

	// the rejection stays on the screen for a moment, then the screen closes
	static final class CallRejectedTask extends AsyncTask<Void, Void, Void>
	{
		private final PushCallViewActivity activity;

		CallRejectedTask(PushCallViewActivity activity, byte marker)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Sleeps off the UI thread so "Call Rejected" stays visible for two seconds.
				// onPostExecute then finishes the activity on the UI thread.
				Thread.sleep(2000L);
			}
			catch (InterruptedException e)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			activity.finish();
		}
	}

	// ticks on the timer's thread; the duration is shown on the screen's thread
	static final class DurationUpdateTask extends TimerTask
	{
		private final PushCallViewActivity activity;

		DurationUpdateTask(PushCallViewActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			// The task runs on the Timer's thread, so the view update is posted to the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					activity.updateDuration();
				}
			});
		}
	}

	static final class WindowAttributesUpdater implements Runnable
	{
		private final PushCallViewActivity activity;
		private final WindowManager.LayoutParams attributes;

		WindowAttributesUpdater(PushCallViewActivity activity, WindowManager.LayoutParams attributes)
		{
			this.activity = activity;
			this.attributes = attributes;
		}

		@Override
		public void run()
		{
			activity.getWindow().setAttributes(attributes);
		}
	}

	// the screen dims while the phone is held to the ear
	static final class ProximitySensorListener implements SensorEventListener
	{
		private final PushCallViewActivity activity;

		ProximitySensorListener(PushCallViewActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// A reading below the sensor's maximum range counts as near. For example, with a range
			// of 5, a reading of 0 dims the screen and a reading of 5 restores it.
			setScreenDimmed(activity, event.values[0] < event.sensor.getMaximumRange());
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	}

	// a mobile call taken during this call ends it
	static final class PhoneStateMonitor extends PhoneStateListener
	{
		private final PushCallViewActivity activity;

		PhoneStateMonitor(PushCallViewActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Only off-hook ends this call; a mobile call that is only ringing does not.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				activity.hangUp();
			}
		}
	}

	// the microphone level follows the slider and is kept when the slider is let go
	static final class MicVolumeListener implements SeekBar.OnSeekBarChangeListener
	{
		private final PushCallViewActivity activity;
		private final SeekBar seekBar;

		MicVolumeListener(PushCallViewActivity activity, SeekBar seekBar)
		{
			this.activity = activity;
			this.seekBar = seekBar;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
		{
			// Each change is sent at once, whether or not the user made it; saving waits until the
			// slider is released.
			applyMicVolume(activity, progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			saveMicVolume(activity, seekBar.getProgress());
		}
	}

	// asks how to place the call: over data (positive) or as a mobile call (negative); cancelled, neither
	static class CallDialog extends AlertDialog implements DialogInterface.OnClickListener
	{
		/**
		 * Stays 0 unless a button is clicked. Because 0 matches neither BUTTON_POSITIVE nor
		 * BUTTON_NEGATIVE, a cancelled dialog counts as no choice.
		 */
		int choice;

		CallDialog(PushCallViewActivity activity, int messageId, boolean overData)
		{
			super(activity);
			setMessage(activity.getString(messageId));
			// Without the positive button, the only options left are the mobile call or
			// cancelling.
			if (overData)
			{
				setButton(BUTTON_POSITIVE, activity.getString(R.string.call_data), this);
			}
			setButton(BUTTON_NEGATIVE, activity.getString(R.string.call_mobile), this);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			choice = which;
		}
	}

	// the template's own VoIP account (calluser) can take the call
	static final class DirectCallDialog extends CallDialog
	{
		DirectCallDialog(PushCallViewActivity activity)
		{
			super(activity, R.string.call_direct, true);
		}
	}

	// the connect number's line is poor
	static final class MobileCallDialog extends CallDialog
	{
		MobileCallDialog(PushCallViewActivity activity)
		{
			super(activity, R.string.call_poor_line, true);
		}
	}

	// no call over data is possible
	static final class FallbackCallDialog extends CallDialog
	{
		FallbackCallDialog(PushCallViewActivity activity)
		{
			super(activity, R.string.call_fallback, false);
		}
	}

	// places the call the dialog's answer chose; with none the screen closes
	static class CallDismissListener implements DialogInterface.OnDismissListener
	{
		final PushCallViewActivity activity;
		private final CallDialog dialog;
		final String number;

		CallDismissListener(PushCallViewActivity activity, CallDialog dialog, String number)
		{
			this.activity = activity;
			this.dialog = dialog;
			this.number = number;
		}

		@Override
		public final void onDismiss(DialogInterface dismissed)
		{
			// Runs on every dismissal, including the one an AlertDialog button click causes, so
			// the recorded choice picks the route.
			if (dialog.choice == DialogInterface.BUTTON_POSITIVE)
			{
				callOverData();
			}
			else if (dialog.choice == DialogInterface.BUTTON_NEGATIVE)
			{
				placeGsmCall(activity, number);
			}
			else
			{
				activity.finish();
			}
		}

		/**
		 * The base version does nothing, and subclasses place the data call.
		 * FallbackCallDismissListener keeps this empty version, and its dialog never offers the
		 * positive choice anyway.
		 */
		void callOverData()
		{
		}
	}

	static final class DirectCallDismissListener extends CallDismissListener
	{
		private final Template.TemplateElement element;

		DirectCallDismissListener(PushCallViewActivity activity, CallDialog dialog, Template.TemplateElement element, String number)
		{
			super(activity, dialog, number);
			this.element = element;
		}

		@Override
		void callOverData()
		{
			// Uses the calluser element that onCreate already validated.
			placeDirectCall(activity, number, element);
		}
	}

	static final class MobileCallDismissListener extends CallDismissListener
	{
		MobileCallDismissListener(PushCallViewActivity activity, CallDialog dialog, String number)
		{
			super(activity, dialog, number);
		}

		@Override
		void callOverData()
		{
			// Places the call through dialNumber with command 103.
			activity.dialNumber(number);
		}
	}

	static final class FallbackCallDismissListener extends CallDismissListener
	{
		FallbackCallDismissListener(PushCallViewActivity activity, CallDialog dialog, String number)
		{
			super(activity, dialog, number);
		}
	}
}
