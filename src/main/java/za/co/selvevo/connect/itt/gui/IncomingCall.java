/*
 * Ringing screen for an incoming call that shows the caller's formatted number and offers answer
 * or reject. Answering hands the number to TemplateCallViewActivity with command "answer";
 * rejecting sends command 106 to PhoneService; both then close this screen. A hangup listener
 * created in the constructor is registered for PHONE_HUNGUP events in onCreate and unregistered in
 * onDestroy. On Android M and later RECORD_AUDIO is requested on open, and its result can reject
 * or answer the call by itself.
 */
package za.co.selvevo.connect.itt.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.entity.Template;
import za.co.selvevo.connect.itt.gui.templates.TemplateCallViewActivity;
import za.co.selvevo.connect.itt.util.CallEventListener;
import za.co.selvevo.connect.itt.util.DialogFactory;
import za.co.selvevo.connect.itt.util.Event;
import za.co.selvevo.connect.itt.util.EventType;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.itt.voip.PhoneService;

public class IncomingCall extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = IncomingCall.class.getSimpleName();
  private CallEventListener hangupListener;
  private String number;

  public IncomingCall() {
    // Given this activity; the same instance is registered in onCreate and unregistered in
    // onDestroy.
    this.hangupListener = new IncomingCallHangupListener(this);
  }

  private void answerCall() {
    Intent intent = new Intent(this, TemplateCallViewActivity.class).putExtra("template", Template.CALL);
    // The already formatted number goes out under both "number" and "callnumber".
    intent = intent.putExtra("command", "answer").putExtra("number", this.number);
    startActivity(intent.putExtra("callnumber", this.number));
    finish();
  }

  private void rejectCall() {
    // Ask the phone service to reject the ringing call
    try {
      // Request code 105 with FLAG_ONE_SHOT; any failure to send is swallowed so the screen still
      // finishes.
      PendingIntent.getService(this, 105, new Intent(this, PhoneService.class).putExtra("command", 106), PendingIntent.FLAG_ONE_SHOT).send();
    } catch (Throwable e) {
    }
    finish();
  }

  // Back is ignored while the call is ringing
  public void onBackPressed() {
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.reject:
        rejectCall();
        return;
      case R.id.answer:
        answerCall();
        return;
      default:
        return;
    }
  }

  public void onCreate(Bundle bundle) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(bundle);
    setContentView(R.layout.zone_template_call_incoming);
    WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
    attrs.copyFrom(getWindow().getAttributes());
    // Copies the current window attributes and changes only the pixel format to 32-bit RGBA before
    // applying them back.
    attrs.format = PixelFormat.RGBA_8888;
    getWindow().setAttributes(attrs);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    getWindow().setBackgroundDrawableResource(R.drawable.background_page);
    TextView textView = (TextView) findViewById(R.id.title);
    this.number = getIntent().getStringExtra("number");
    // The raw extra is replaced by the formatted number, which is both displayed and later passed
    // on by answerCall.
    this.number = ((FNBApp) getApplication()).numberFormatter.format(this.number);
    if (textView != null) {
      textView.setText(this.number);
    }
    StringUtils.setUpCallScreen(this);
    // Registered on the application context; onDestroy removes it.
    StringUtils.registerListener(getApplicationContext(), this.hangupListener, new Event.Filter(EventType.PHONE_HUNGUP));
    // Runtime permissions exist only from Android M, so older devices skip the prompt; request
    // code 1 is the one handled below.
    if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1);
    }
  }

  protected Dialog onCreateDialog(int id) {
    return DialogFactory.createDialog(this, id);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.call, menu);
    return true;
  }

  protected void onDestroy() {
    super.onDestroy();
    StringUtils.unregisterListener(this.hangupListener);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // Only an explicit denial rejects, and a grant answers the call at once without the user
        // pressing answer. An empty result, when the request was interrupted, leaves the screen
        // ringing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, "You cannot answer the call without permissions. Call rejected", Toast.LENGTH_LONG).show();
          rejectCall();
          return;
        }
        if (grantResults.length > 0) answerCall();
        return;
      default:
        // Other request codes go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return;
    }
  }

  /**
   * Every launch from this screen, including answerCall, uses the fade animations.
   */
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
}
