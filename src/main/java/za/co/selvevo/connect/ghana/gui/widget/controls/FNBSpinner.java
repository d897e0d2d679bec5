/*
 * Spinner that adds no behaviour; its one constructor passes the context and XML attributes to the
 * platform spinner.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class FNBSpinner extends Spinner {

	public FNBSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
