/*
 * Handles a runtime permission for one of three requests read from the launching intent's extras,
 * checked in order: a phone number to call, a camera request or a location request; with none of
 * them, or no intent, it closes at once. For a number it places the call straight away when
 * CALL_PHONE is held or the device predates Android M, otherwise it asks for the permission and
 * places the call from onRequestPermissionsResult. Camera and location only show an explanation
 * with buttons to open the app's system settings or to dismiss. Dismissing with a cancelUiid runs
 * CancelRequestTask, whose onPostExecute closes the screen.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class PermissionActivity extends Activity implements View.OnClickListener {
  private static final String TAG = PermissionActivity.class.getSimpleName();
  /**
   * These four values are read once in onCreate, and only a non-empty value counts, so an empty
   * string behaves like an absent extra.
   */
  private String camera;
  private String cancelUiid;
  private String location;
  /**
   * Kept as received: placeCall cleans it only for the broadcast event and dials it unchanged.
   */
  private String number;
  private AtomicBoolean pending;
  /**
   * Set only by initViews; when the call permission is already held the layout is never inflated
   * and this stays null.
   */
  private TextView statusText;

  public PermissionActivity() {
    this.pending = new AtomicBoolean(false);
  }

  private void initViews() {
    setContentView(R.layout.activity_permission);
    findViewById(R.id.button_open_settings).setOnClickListener(this);
    findViewById(R.id.button_dismiss).setOnClickListener(this);
    this.statusText = (TextView) findViewById(R.id.text_permission);
  }

  /**
   * Reports the call as a GSM.OUTGOING event before dialing, then closes this screen and starts
   * the CALL intent; a null or empty number does nothing and leaves the screen open.
   */
  private void placeCall() {
    if (StringUtils.isNotEmpty(this.number)) {
      sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "GSM.OUTGOING").withExtra("value", StringUtils.cleanNumber(this.number)));
      Intent intent = new Intent();
      intent.setAction("android.intent.action.CALL");
      intent.setData(Uri.parse("tel:" + this.number));
      finish();
      startActivity(intent);
    }
  }

  public final void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_open_settings:
        try {
          // Opens this app's own details page in system settings, where the user can grant the
          // permission; finishing first means returning from settings does not land back on this
          // screen.
          Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
          intent.setData(Uri.parse("package:" + getPackageName()));
          finish();
          startActivity(intent);
          return;
        } catch (ActivityNotFoundException e) {
          // If no activity handles the per-app page, this falls back to the general list of
          // installed apps.
          finish();
          startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
          return;
        }
      case R.id.button_dismiss:
        // Without a cancelUiid the dismiss button does nothing and the screen stays open.
        if (StringUtils.isNotEmpty(this.cancelUiid)) {
          Context applicationContext = getApplicationContext();
          // From Honeycomb on, the thread pool lets this request run alongside other AsyncTasks
          // instead of queuing behind them on the serial default executor.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new CancelRequestTask(applicationContext,this.cancelUiid,"me",this,(byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
          }
          new CancelRequestTask(applicationContext,this.cancelUiid,"me",this,(byte) 0).execute(new Void[0]);
          return;
        }
        return;
      default:
        return;
    }
  }

  protected final void onCreate(Bundle bundle) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    super.onCreate(bundle);
    Intent intent = getIntent();
    if (intent != null) {
      this.number = intent.getStringExtra("number");
      this.camera = intent.getStringExtra("camera");
      this.location = intent.getStringExtra("location");
      this.cancelUiid = intent.getStringExtra("cancelUiid");
      // The number wins over camera and location when several extras are present.
      if (StringUtils.isNotEmpty(this.number)) {
        // Below Android M the permission is granted at install, so the call is placed with no
        // prompt and no layout is inflated.
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
          placeCall();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // The layout is inflated before asking so that a denial can make its content visible.
          initViews();
          // Request code 1 is the only one onRequestPermissionsResult acts on.
          requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 1);
          return;
        } else {
          finish();
        }
      } else if (StringUtils.isNotEmpty(this.camera)) {
        initViews();
        // Camera and location show the explanation at once; nothing is requested here, so the user
        // must grant it through the settings button.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        this.statusText.setText(R.string.request_camera_permissions_desc);
      } else if (StringUtils.isNotEmpty(this.location)) {
        initViews();
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        this.statusText.setText(R.string.request_location_permissions_desc);
      } else {
        finish();
      }
    } else {
      finish();
    }
  }

  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 1:
        // grantResults is read in step with permissions: a grant places the call, anything else
        // shows the settings and dismiss buttons with statusText left unchanged. An empty
        // permissions array, as from an interrupted request, runs no pass and changes nothing.
        for (int i = 0; i < permissions.length; i++) {
          String permission = permissions[i];
          if (StringUtils.isNotEmpty(permission) && permission.equals("android.permission.CALL_PHONE"))
            if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED)
              placeCall();
            else
              findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
        return;
      default:
        return;
    }
  }

  /**
   * Dismissing: fetches the cancel template (the screen behind shows it when it arrives) and closes
   * this screen.
   */
  static final class CancelRequestTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String uiid;
    private final String parent;
    private final Activity activity;

    CancelRequestTask(Context context, String uiid, String parent, Activity activity, byte marker) {
      this.context = context;
      this.uiid = uiid;
      this.parent = parent;
      this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
      ((FNBZone) this.context).sendSignedRequest("fester.ui.get", new Key(this.uiid), new Parent(this.parent));
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the main thread only after the request returns, so the screen stays up while it is
      // in flight.
      this.activity.finish();
    }
  }
}
