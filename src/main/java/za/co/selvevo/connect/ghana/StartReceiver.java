/*
 * Restarts the application's fence handler each time this receiver gets a broadcast, using the
 * shared FNBZone application object to reach it.
 */
package za.co.selvevo.connect.ghana;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public final class StartReceiver extends WakefulBroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		((FNBZone)context.getApplicationContext()).getFenceHandler().restart();
	}
	
}
