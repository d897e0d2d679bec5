/*
 * Spinner that can be left with no selected item after an adapter is set. setAdapter stores the
 * hint and label and wraps the adapter in a dynamic proxy whose calls go to an
 * AdapterInvocationHandler built from this spinner and the adapter. It then hands the proxy to the
 * platform spinner and resets the selection to INVALID_POSITION through private AdapterView
 * methods.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

	public String logTag = NoDefaultSpinner.class.getSimpleName();

	public String hint = null;
	public String label = null;

	/**
	 * Stays -1 until setLabelWidth is called; this class only stores it.
	 */
	int labelWidth = -1;

	// Constructor =======================================================================================
	public NoDefaultSpinner(final Context context) {
		super(context);
	}

	public NoDefaultSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public NoDefaultSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	// NoDefaultSpinner ==================================================================================

	public void setAdapter(final SpinnerAdapter adapter, final String hint, final String label) {
		this.hint = hint;
		this.label = label;

		// The proxy implements only SpinnerAdapter and uses the adapter's class loader, so every
		// adapter call the spinner makes goes through this handler.
		final InvocationHandler invocationHandler = new AdapterInvocationHandler(this, adapter);

		// Create an instance of proxy for SpinnerAdapter
		final SpinnerAdapter adapterProxy = (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
				new Class[] { SpinnerAdapter.class }, invocationHandler);

		// Set the adapter to this spinner
		super.setAdapter(adapterProxy);

		// Use reflection to call private methods
		try {
			// The platform setAdapter sets both the selected and the next selected position to 0
			// when the adapter has items; resetting both to INVALID_POSITION leaves nothing
			// selected.
			Method method = null;
			// Reset nextSelectedPosition to INVALID_POSITION
			method = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", new Class[] { int.class });
			method.setAccessible(true);
			method.invoke(this, INVALID_POSITION);
			// Reset selectedPosition to INVALID_POSITION
			method = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", new Class[] { int.class });
			method.setAccessible(true);
			method.invoke(this, INVALID_POSITION);

		} catch (final Exception e) {
			// Any lookup or invocation failure is rethrown unchecked, so setAdapter fails instead
			// of keeping a default selection.
			throw new RuntimeException(e);
		}
	}

	public void setLabelWidth(final int labelWidth) {
		this.labelWidth = labelWidth;
	}
}
