/*
 * Shows a ringing screen for an incoming call, with answer and reject buttons. onCreate formats
 * the "number" extra through the application's data handler, shows it in the title and registers
 * IncomingHangupReceiver for PHONE_HUNGUP; onDestroy unregisters it. Answer passes the formatted
 * number to PushCallViewActivity with the "answer" command and closes this screen. Reject sends
 * command 106 to PhoneService and closes it. A hang-up broadcast also closes the screen, while the
 * back key does nothing.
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

public class IncomingCall extends Activity {

  private static final String tag = IncomingCall.class.getSimpleName();
  private String callNumber;
  private BroadcastReceiver hangupReceiver = new IncomingHangupReceiver(this);

  @Override
  public void onBackPressed() {
		// disable going back
  }

  /**
   * Clicks are matched by view id, and any id other than reject and answer does nothing.
   */
  public void onClick(View view) {
    switch (view.getId()) {

      case R.id.reject: {
		  try {
			  Intent intent = new Intent(this, PhoneService.class)
				.putExtra("command", 106);
			  // One-shot intent with request code 105. If building or sending it fails, the
			  // failure is ignored and the screen still finishes below.
			  PendingIntent.getService(this, 105, intent, PendingIntent.FLAG_ONE_SHOT).send();
		  }
		  catch (Throwable e) { }
		  
        finish();
        break;
      }

      case R.id.answer: {
        // The number goes out under both "number" and "callnumber", already formatted in onCreate.
        // "id" carries the template id that the template handler holds for the signal-strength
        // template.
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Portrait is locked before the rest of creation runs.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.zone_template_call_incoming);

    WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
    // The window's current attributes are copied, so the only change is the pixel format, set to 8
    // bits per RGBA channel.
    attributes.copyFrom(getWindow().getAttributes());
    attributes.format =PixelFormat.RGBA_8888;
    getWindow().setAttributes(attributes);

    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    getWindow().setBackgroundDrawableResource(R.drawable.background_page);

    TextView titleText = (TextView) findViewById(R.id.title);

    callNumber = getIntent().getStringExtra("number");
    // The formatted form replaces the raw extra, and this formatted value is what the answer
    // button later forwards.
    callNumber = ((FNBZone) getApplication()).getDataHandler().formatNumber(callNumber);
    if (titleText != null) {
      titleText.setText(callNumber);
    }

    StringUtils.setupActivity(this);

    // Paired with unregisterReceiver in onDestroy. Because it is registered at creation, a hang-up
    // closes the screen even while it is in the background.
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

  // the caller hung up: the ringing screen closes
  static final class IncomingHangupReceiver extends BroadcastReceiver {
    /**
     * Held so the broadcast can finish the very activity that registered the receiver.
     */
    private final IncomingCall activity;

    IncomingHangupReceiver(IncomingCall activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      activity.finish();
    }
  }
}
