package za.co.selvevo.connect.ghana.gui;

import android.os.AsyncTask;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;

/**
 * Submits the screen's forms (the next batch it queued, else its forms) to the server: the request
 * named by the SUBMIT button's uiid, keyed by the screen's template, under the button's parent.
 * The screen shows the loading dialog until the answer comes.
 */
final class SubmitFormTask extends AsyncTask<Void, Void, Void> {
	private final ZoneActivity activity;
	private final String method;
	private final String parent;
	private Form[] forms;

	SubmitFormTask(ZoneActivity activity, String method, String parent, byte marker) {
		this.activity = activity;
		this.method = method;
		this.parent = parent;
	}

	@Override
	protected void onPreExecute() {
		this.activity.showLoading();
		final Form[] pending = this.activity.getFormsOrNull();
		this.forms = pending != null ? pending : this.activity.getForms();
	}

	@Override
	protected Void doInBackground(Void... params) {
		((FNBZone) this.activity.getApplication()).submitForms(this.method, new Key(this.activity.template.id), new Parent(this.parent), this.forms);
		return null;
	}
}
