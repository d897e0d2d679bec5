/*
 * Collects a username, and by default a public key, as the form values of the linking screen.
 * onCreate finds the instruction web view and the username field, gives the field a teal icon and
 * an editor action handler, and keeps the soft keyboard shown. onResume loads the configured
 * instruction text. getForms reads the field when the forms are requested, so it relies on
 * onCreate having assigned usernameField first.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.ColoredIconDrawable;
import za.co.selvevo.connect.ghana.gui.EditorActionHandler;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;
import fnb.security.KeyPairProvider;

public final class TemplateLinkingViewActivity extends ZoneActivity {

	private static final String TAG = TemplateLinkingViewActivity.class.getSimpleName();
	private WebView instructionView;
	private TextView usernameField;

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_linking_view;
	}

	@Override
	protected final boolean hasDrawer() {
		return true;
	}

	@Override
	protected final boolean hasMenu() {
		return false;
	}

	@Override
	protected final ZoneActivity getRootActivity() {
		return this;
	}

	/**
	 * Get the values from the fields and return a list of {@link Form} objects
	 * 
	 * @return the username and, if configured, the generated key
	 */
	@Override
	protected final Form[] getForms() {
		Form usernameForm = new Form("username", usernameField.getText().toString());
		// The key form is added when "keypair/generatekey" is missing or equals "true"; a value
		// such as "false", or a null template, yields only the username form.
		if (null != template && "true".equals(template.getValueOr("keypair", "generatekey", "true"))) {
			return new Form[] { usernameForm, new Form("key", KeyPairProvider.getInstance(this).getPublicKey(this)) };
		} else {
			return new Form[] { usernameForm };
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instructionView = ((WebView) findViewById(R.id.instruction));
		StringUtils.configureWebView(instructionView);

		usernameField = ((TextView) findViewById(R.id.userid));
		// If the layout has no R.id.userid, the field gets no icon and no editor action handler.
		if (null != usernameField) {
			ColoredIconDrawable leftDrawable = new ColoredIconDrawable(this, getResources()
					.getString(R.string.userid), getResources().getColor(R.color.teal));
			usernameField.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
			usernameField.setOnEditorActionListener(new EditorActionHandler(this));
		}

		// always show the soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// if there is not config then skip this
		if (template != null) {
			// Reloaded on every resume; with no instruction text configured, the empty string is
			// loaded.
			String instructionText = template.getValueOr("instruction", "text", "");
			instructionView.setBackgroundColor(Color.TRANSPARENT);
			instructionView.getSettings().setSupportZoom(false);
			WebViewUtils.loadContent(instructionView, instructionText);
		}
	}
}
