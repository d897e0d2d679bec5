package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import za.co.selvevo.connect.ghana.net.CM;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * The app's start: it tells FNBZone the app started and starts CM for the ui (uiid, parent) its
 * intent names, or ui.start.
 */
public class ZoneWelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        sendBroadcast(new Event(BroadcastActions.NM_START));
        startService(new Intent(this, CM.class)
                .putExtra("type", intent.getStringExtra("type"))
                .putExtra("uiid", intent.getStringExtra("uiid"))
                .putExtra("parent", intent.getStringExtra("parent")));
    }
}
