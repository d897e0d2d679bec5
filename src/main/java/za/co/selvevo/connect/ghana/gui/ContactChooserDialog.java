package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import za.co.selvevo.connect.ghana.R;

/**
 * Asks, when no call over data can be made, whether to call the contact as a mobile call; its
 * dismiss listener reads the answer.
 */
public final class ContactChooserDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private boolean mobileCall;

	public ContactChooserDialog(Activity activity) {
		super(activity);
		setMessage(activity.getString(R.string.call_fallback));
		setButton(BUTTON_POSITIVE, activity.getString(R.string.call_mobile), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mobileCall = true;
	}

	/**
	 * The mobile call was chosen; a dialog cancelled chose nothing.
	 */
	public boolean isMobileCall() {
		return mobileCall;
	}
}
