package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.os.AsyncTask;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.Form;

/**
 * Sends the message a screen queued (its next batch of pending forms) as the request named by the
 * action, under the parent and with the tag.
 */
public final class SendMessageTask extends AsyncTask<Void, Void, Void> {
	private final FNBZone zone;
	private final String tag;
	private final String parent;
	private final String action;
	private final Form[] forms;

	public SendMessageTask(Activity activity, String tag, String parent, String action) {
		this.zone = (FNBZone) activity.getApplication();
		this.tag = tag;
		this.parent = parent;
		this.action = action;
		this.forms = ((ZoneActivity) activity).getFormsOrNull();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (this.forms != null) {
			this.zone.getTemplateHandler().sendRequest(this.tag, this.parent, this.action, this.forms);
		}
		return null;
	}
}
