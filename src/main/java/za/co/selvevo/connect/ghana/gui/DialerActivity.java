package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Forwards an outgoing dial to ZoneWelcomeActivity as an "outgoing-call" with the dialled number,
 * then closes itself.
 */
public class DialerActivity extends Activity {

  public static String tag = DialerActivity.class.getSimpleName();
  public static String uiId = "ui.android.phone.dialer";
  public static String callType = "outgoing-call";

  public String phoneNumber;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // get the call details
    Intent intent = getIntent();
    String data = intent.getDataString();
    if (data != null) {
      // The data string is a tel: URI. The scheme is stripped, the rest decoded and its spaces
      // dropped, so "tel:020%20123" becomes "020123" and "tel:%2B27" becomes "+27".
      phoneNumber = Uri.decode(data.replaceAll("tel:", ""));
      phoneNumber = phoneNumber.replaceAll(" ", "");
    }

    // With no data on the intent there is no number, so nothing is launched.
    boolean valid = (uiId != null) & (callType != null) & (phoneNumber != null);
    if (valid) {
      Intent i = new Intent(this, ZoneWelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      i.putExtra("type", callType);
      i.putExtra("uiid", uiId);
      i.putExtra("parent", phoneNumber);
      
      if (i != null) {
        startActivity(i);
      }
    }

    // Reached on every path, so this screen never stays on the back stack.
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
