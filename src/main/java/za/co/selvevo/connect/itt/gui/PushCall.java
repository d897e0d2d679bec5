/*
 * Ringing screen for a pushed call, with answer and reject buttons and the caller's formatted
 * number. Answering starts PushCallViewActivity with command "answer"; rejecting, by button or by
 * back, sends command 106 to PhoneService. rejectCall and closeCallScreen finish the screen and
 * then tell FNBApp through onPushCallFinished, while answering only finishes. A PHONE_HUNGUP
 * listener is registered in onCreate and unregistered in onDestroy, and RECORD_AUDIO is requested
 * on Android M and later.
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
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.entity.Template;
import za.co.selvevo.connect.itt.util.CallEventListener;
import za.co.selvevo.connect.itt.util.DialogFactory;
import za.co.selvevo.connect.itt.util.Event;
import za.co.selvevo.connect.itt.util.EventType;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.itt.voip.PhoneService;

public class PushCall extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
  private static final String TAG = PushCall.class.getSimpleName();
  private CallEventListener hangupListener;
  private String number;

  public PushCall() {
    // Given this screen; the same instance is registered in onCreate and removed in onDestroy.
    this.hangupListener = new PushCallHangupListener(this);
  }

  private void rejectCall() {
    // Ask the phone service to reject the ringing call
    try {
      // Request code 105 with FLAG_ONE_SHOT; a failed send is ignored, so finishing and the app
      // notification still happen.
      PendingIntent.getService(this, 105, new Intent(this, PhoneService.class).putExtra("command", 106), PendingIntent.FLAG_ONE_SHOT).send();
    } catch (Throwable e) {
    }
    finish();
    ((FNBApp) getApplication()).onPushCallFinished();
  }

  // Closes the screen without sending the reject command
  static void closeCallScreen(PushCall call) {
    call.finish();
    ((FNBApp) call.getApplication()).onPushCallFinished();
  }

  public void onBackPressed() {
    // Back counts as a rejection, so it sends the reject command and notifies the app.
    rejectCall();
  }

  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.reject:
        rejectCall();
        return;
      case R.id.answer:
        // The formatted number goes out under both "number" and "callnumber"; answering finishes
        // without calling onPushCallFinished.
        startActivity(new Intent(this, PushCallViewActivity.class).putExtra("template", Template.CALL).putExtra("command", "answer").putExtra("number", this.number).putExtra("callnumber", this.number));
        finish();
        return;
      default:
        return;
    }
  }

  public void onCreate(Bundle bundle) {
    boolean isFnbxTheme;
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(bundle);
    try {
      TypedValue typeValue = new TypedValue();
      // Reads the theme's themeID attribute; a missing attribute, a non-string value or any thrown
      // error all count as not FNBX.
      getTheme().resolveAttribute(R.attr.themeID, typeValue, true);
      if ("FNBX".equals(typeValue.string)) {
        isFnbxTheme = true;
      } else {
        isFnbxTheme = false;
      }
    } catch (Throwable e) {
      isFnbxTheme = false;
    }
    // The custom title bar is only requested for non-FNBX themes
    if (!isFnbxTheme) {
      // requestWindowFeature must run before setContentView, so the theme check has to come first.
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }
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
    // The raw extra is replaced by the formatted number, which is both displayed and sent on when
    // answering.
    this.number = ((FNBApp) getApplication()).numberFormatter.format(this.number);
    if (textView != null) {
      textView.setText(this.number);
    }
    StringUtils.setUpCallScreen(this);
    // Registered on this activity rather than the application context; onDestroy removes it.
    StringUtils.registerListener(this, this.hangupListener, new Event.Filter(EventType.PHONE_HUNGUP));
    // Runtime permissions exist only from Android M, so older devices skip the prompt; request
    // code 1 is handled below.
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
        // Only an explicit denial rejects the call.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, "You cannot answer the call without permissions. Call rejected", Toast.LENGTH_LONG).show();
          rejectCall();
          return;
        }
        // A grant, or an empty result from an interrupted request, leaves the screen ringing until
        // the user presses answer or reject.
        return;
      default:
        // Other request codes go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return;
    }
  }

  /**
   * Every launch from this screen, including the answer, uses the fade animations.
   */
  public void startActivity(Intent intent) {
    super.startActivity(intent);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
}
