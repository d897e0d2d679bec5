/*
 * Activity that keeps LifecycleListener objects and forwards its start, stop and destroy callbacks
 * to them, each after the platform's own handling.
 */
package za.co.selvevo.connect.ghana.gui.util.cropimage;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public class MonitoredActivity extends Activity {
	/**
	 * Raw list in registration order; addListener skips duplicates by equals, so each listener is
	 * called once per event.
	 */
	private final ArrayList listeners = new ArrayList();

	@SuppressWarnings("unchecked")
	public final void addListener(LifecycleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(LifecycleListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			iterator.next();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Listeners must not add or remove listeners from within a callback, since the ArrayList
		// iterator would then throw ConcurrentModificationException.
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			LifecycleListener listener = (LifecycleListener) iterator.next();

			listener.onDestroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Iterator iterator = listeners.iterator();
		LifecycleListener listener;

		while (iterator.hasNext()) {
			listener = (LifecycleListener) iterator.next();
			listener.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		Iterator iterator = listeners.iterator();
		LifecycleListener listener;

		while (iterator.hasNext()) {
			listener = (LifecycleListener) iterator.next();
			listener.onStop();
		}
	}
}
