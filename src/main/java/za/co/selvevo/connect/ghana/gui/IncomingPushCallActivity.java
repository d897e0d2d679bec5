/*
 * Entry point for an incoming call announced by a push. When the "type" extra is "incoming-call"
 * and a number is present, it asks PhoneService (command 100) to register with the host, port and
 * credentials from the extras. It then opens PushCall with the number, without keeping PushCall in
 * history. Once that type is seen it finishes, even if the number was empty or a send threw. With
 * any other type, or no intent, it stays open.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.voip.PhoneService;

public class IncomingPushCallActivity extends Activity {

  public static String tag = IncomingPushCallActivity.class.getSimpleName();

  @Override
  protected void onStart() {
    super.onStart();

    Intent intent = getIntent();
    if (intent != null) {
      // validate the call type
      String type = intent.getStringExtra("type");
      if ("incoming-call".equals(type)) {
        try {
          String number = intent.getStringExtra("number");
          String host = intent.getStringExtra("host");
          // Falls back to 5060 when the intent carries no port extra.
          int port = intent.getIntExtra("port", 5060);
          String username = intent.getStringExtra("username");
          String password = intent.getStringExtra("password");
          if (!StringUtils.isEmpty(number)) {
            // register with the phone service
            Intent i = new Intent(this, PhoneService.class).putExtra("command", 100);
            i.putExtra("host", host);
            i.putExtra("port", port);
            i.putExtra("username", username);
            i.putExtra("password", password);
            PendingIntent.getService(this, 0, i, PendingIntent.FLAG_ONE_SHOT).send();
            // show the pushcall activity
            startActivity(new Intent(this, PushCall.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .putExtra("number", number));
          }
        }
        catch (Throwable e) {
        }
        // finish
        finish();
      }
    }
  }
}
