/*
 * Starts the app's first screen: onCreate announces the start, asks CM for the ui its intent names
 * and waits for CM's broadcasts. WelcomeReceiver sends each broadcast back into the activity. That
 * opens the template's screen or the error page; the error page always finishes the welcome
 * screen, a template only when it has a screen.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fnb.cache.TemplateCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.templates.TemplateIntents;
import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * The app's start: it tells FNBZone the app started and starts CM for the ui (uiid, parent) its
 * intent names, or ui.start. It shows progress until the first template arrives, then that
 * template's screen; when the server can't be reached, the welcome error page.
 */
public class ZoneWelcomeActivity extends Activity {

    /**
     * Created with the activity, so the instance registered in onCreate is the one onDestroy
     * unregisters.
     */
    private final BroadcastReceiver receiver = new WelcomeReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zone_welcome);
        // The receivers are registered before CM is started, so a broadcast CM sends early is not
        // missed.
        registerReceiver(receiver, new Event.Filter(BroadcastActions.UIM_UPDATED));
        registerReceiver(receiver, new Event.Filter(BroadcastActions.CM_FAILED));
        registerReceiver(receiver, new Event.Filter(BroadcastActions.CM_UNAVAILABLE));
        Intent intent = getIntent();
        sendBroadcast(new Event(BroadcastActions.NM_START));
        // CM gets the intent's uiid and parent as extras; either may be null when the intent names
        // none.
        startService(new Intent(this, CM.class)
                .putExtra("uiid", intent.getStringExtra("uiid"))
                .putExtra("parent", intent.getStringExtra("parent")));
    }

    @Override
    protected void onDestroy() {
        // One call removes the receiver under all three filters registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The template's screen, as ZoneActivity opens one: the router's intent with the template's id.
     */
    final void showTemplate(String uiid, String parent) {
        final TemplateCache templates = ((FNBZone) getApplication()).getTemplateHandler();
        final Template template = templates.getTemplate(uiid, parent);
        final Intent screen = TemplateIntents.create(this, template);
        // With no screen for the template, the activity stays open and waits for further
        // broadcasts.
        if (screen != null) {
            startActivity(screen.putExtra("id", templates.getTemplateId(template)));
            finish();
        }
    }

    final void showError() {
        startActivity(new Intent(this, ZoneWelcomeErrorActivity.class)
                .putExtra("heading", getString(R.string.ZoneWelcomeActivityErrorHeading))
                .putExtra("message", getString(R.string.CMHTML)));
        finish();
    }

    static final class WelcomeReceiver extends BroadcastReceiver {
        private final ZoneWelcomeActivity activity;

        WelcomeReceiver(ZoneWelcomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other broadcast the filters let through leads to the error page.
            if (BroadcastActions.UIM_UPDATED == BroadcastActions.fromMessage(intent)) {
                activity.showTemplate(intent.getStringExtra("uiid"), intent.getStringExtra("parent"));
            } else {
                activity.showError();
            }
        }
    }
}
