/*
 * Ringing screen for a call that arrived by push, opened by IncomingPushCallActivity. It mirrors
 * IncomingCall, except that rejecting, pressing back or receiving PHONE_HUNGUP also shuts the
 * application down after finishing. Answering hands over to PushCallViewActivity without a
 * shutdown. onCreate reads the theme's themeID attribute to decide whether to request a custom
 * title, then formats and shows the number and registers PushHangupReceiver, which onDestroy
 * unregisters.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.DialogFactory;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.voip.PhoneService;

public class PushCall extends Activity {

	private static final String tag = PushCall.class.getSimpleName();
	private String callNumber;
	private BroadcastReceiver hangupReceiver = new PushHangupReceiver(this);

	/**
	 * Sends command 106 to PhoneService as a one-shot intent with request code 105. Any send
	 * failure is ignored, and the screen always finishes and the application shuts down
	 * afterwards.
	 */
	private void rejectCall() {
		try {
			Intent intent = new Intent(this, PhoneService.class).putExtra("command", 106);
			PendingIntent.getService(this, 105, intent, PendingIntent.FLAG_ONE_SHOT).send();
		} catch (Throwable e1) {
		}

		finish();
		((FNBZone) getApplication()).shutdown();
	}

	/**
	 * Static so the nested receiver can end the screen and the application the same way rejectCall
	 * does, but without sending the reject command.
	 */
	static void closeCall(PushCall call) {
		call.finish();
		((FNBZone) call.getApplication()).shutdown();
	}

	@Override
	public void onBackPressed() {
		// Back counts as a reject here, unlike IncomingCall, where back is ignored.
		rejectCall();
	}

	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.reject: {
				rejectCall();
				break;
			}

			case R.id.answer: {
				Intent i = new Intent(this, PushCallViewActivity.class)
						.putExtra("id", ((FNBZone) getApplication()).getTemplateHandler().getTemplateId(Template.SIGNAL_STRENGTH_TEMPLATE))
						.putExtra("command", "answer")
						.putExtra("number", callNumber)
						.putExtra("callnumber", callNumber);

				startActivity(i);
				finish();
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		// Stays false when the attribute is missing or resolving it throws, and in both cases the
		// custom title is requested.
		boolean isFnbxTheme = false;
		try {
			TypedValue themeTypedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.themeID, themeTypedValue, true);
			// True only when the resolved value is exactly the string compared here. A non-string
			// value leaves string null, so the result is false.
			isFnbxTheme = "FNBX".equals(themeTypedValue.string);
		} catch (Throwable exception) {
		}

		if (!isFnbxTheme) {
			// A window feature must be requested before setContentView, which is why the theme
			// check comes first.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		setContentView(R.layout.zone_template_call_incoming);

		WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
		attributes.copyFrom(getWindow().getAttributes());
		attributes.format =PixelFormat.RGBA_8888;
		getWindow().setAttributes(attributes);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		getWindow().setBackgroundDrawableResource(R.drawable.background_page);

		TextView titleText = (TextView) findViewById(R.id.title);

		callNumber = getIntent().getStringExtra("number");
		// The formatted number replaces the raw extra and is what the answer button forwards.
		callNumber = ((FNBZone) getApplication()).getDataHandler().formatNumber(callNumber);
		if (titleText != null) {
			titleText.setText(callNumber);
		}

		StringUtils.setupActivity(this);

		registerReceiver(hangupReceiver, new Event.Filter(BroadcastActions.PHONE_HUNGUP));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogFactory.createDialog(this, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.call, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(hangupReceiver);
	}

	@Override
	public void startActivity(Intent i) {
		super.startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	// the caller hung up: the ringing screen closes and the application with it
	static final class PushHangupReceiver extends BroadcastReceiver {
		private final PushCall call;

		PushHangupReceiver(PushCall call) {
			this.call = call;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			closeCall(call);
		}
	}
}
