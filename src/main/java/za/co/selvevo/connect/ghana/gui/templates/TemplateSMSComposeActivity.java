/*
 * Composes a text message for a template: the user collects recipients as bubbles and types a
 * message, then sends it or hands it to a media action. onCreate reads the template's action ids,
 * message and preset recipients and wires the listeners. The bubbles in contactList are the only
 * record of recipients, and getRecipients reads them back as label and number pairs. Every path
 * that calls submitForm first rebuilds formList, which getForms returns. Recipients and message
 * text are saved to the Bundle as strings and rebuilt on restore.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.layout.SMSEditPanelLayout;
import za.co.selvevo.connect.ghana.gui.widget.ColoredIconDrawable;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.FlipAnimation;
import za.co.selvevo.connect.ghana.gui.widget.MeasureSoftInputRelativeLayout;
import za.co.selvevo.connect.ghana.gui.widget.OnCountChangeListener;
import za.co.selvevo.connect.ghana.gui.widget.WrappingLayout;
import za.co.selvevo.connect.ghana.gui.widget.controls.MessageDialog;

public class TemplateSMSComposeActivity extends ZoneActivity implements OnCountChangeListener {
	private static final String TAG = TemplateSMSComposeActivity.class.getSimpleName();

	WrappingLayout contactList;
	AutoCompleteTextView contactAddView;

	EditText messageEdit;

	ImageView mediaButton;
	ImageButton sendButton;
	TextView toggleView;

	DataReference dataReference;

	/**
	 * Holds the forms for the next submitForm call. The send, media and add paths each clear and
	 * refill it first, so entries never carry over from one submission to the next.
	 */
	private List formList = new ArrayList();

	/**
	 * Created with the activity and attached to the message field in onCreate, so recounting
	 * starts as soon as the first text is set.
	 */
	private TextWatcher messageWatcher = new MessageTextWatcher(this);

	/**
	 * These three are template ids read with an empty default. They stay null when there is no
	 * template.
	 */
	private String addAction;
	private String sendAction;
	private String mediaAction;

	/**
	 * "MESSAGE" or "CONTACTS" moves focus on open. Any other value leaves focus on the recipient
	 * field, which onCreate requested earlier.
	 */
	private String focusControl;

	// Flips the toggle view around its centre.
	static void animateToggle(final TemplateSMSComposeActivity activity) {
		// The pivot is the view's centre, so the toggle flips in place.
		final float centerX = activity.toggleView.getWidth() / 2.0f;
		final float centerY = activity.toggleView.getHeight() / 2.0f;
		final FlipAnimation animation = new FlipAnimation(centerX, centerY);
		animation.setDuration(300L);
		// Keeps the final frame of the 300 ms flip after it ends, instead of snapping the view
		// back.
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new ToggleAnimationListener(activity));
		activity.toggleView.startAnimation(animation);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_sms_compose;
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

	@Override
	public final Form[] getForms() {
		return (Form[]) formList.toArray(new Form[0]);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SMSEditPanelLayout smsContainer = (SMSEditPanelLayout) findViewById(R.id.sms_container);

		contactAddView = (AutoCompleteTextView) findViewById(R.id.sms_contact_add);
		contactList = (WrappingLayout) findViewById(R.id.sms_contact_list);

		messageEdit = (EditText) findViewById(R.id.editText1);
		sendButton = (ImageButton) findViewById(R.id.send);
		mediaButton = (ImageView) findViewById(R.id.media);

		toggleView = (TextView) findViewById(R.id.toggle);

		messageEdit.addTextChangedListener(messageWatcher);

		contactAddView.setAdapter(new ContactAdapter(this));
		contactAddView.requestFocusFromTouch();
		contactAddView.setCompoundDrawablesWithIntrinsicBounds(new ColoredIconDrawable(this, getResources().getString(R.string.label_to),
			getResources().getColor(R.color.text_color_gray)), null, null, null);

		// Send starts disabled and only onCountChanged turns it on, once there is at least one
		// recipient and some text.
		sendButton.setEnabled(false);

		contactList.setOnBubbleListener(this);

		toggleView.getBackground().setLevel(1);
		toggleView.setOnClickListener(new ToggleClickListener(this));

		if (template != null) {
			dataReference = template.getData();
			mediaAction = template.getValueOr("mediaaction", "uiid", "");
			sendAction = template.getValueOr("sendaction", "uiid", "");
			addAction = template.getValueOr("addaction", "uiid", "");
			// The template's message is URL-decoded here, the reverse of the encoding applied when
			// sending.
			messageEdit.setText(URLDecoder.decode(template.getValueOr("message", "text", "")));

			Template.TemplateElement[] recipientElements = template.getElements("recipient");

			if (recipientElements != null) {
				for (Template.TemplateElement el : recipientElements) {
					// A preset id such as "nr.0201" is shown with the template's display label and
					// stored with the number "0201". Every "nr." in the id is removed, and a
					// missing id gives an empty number. Bubbles with an empty number are skipped
					// by getRecipients.
					addRecipient(el.getAttribute("id"), el.getAttribute("display"), el.getAttribute("id") != null ? el.getAttribute("id").replace("nr.", "") : "", false);
					contactList.invalidate();
				}
			}

			// Media is enabled only when the template preset at least one recipient. Without a
			// template the button keeps the layout's state.
			mediaButton.setEnabled(recipientElements != null && recipientElements.length > 0);
		}

		// With no template mediaAction is null, which TextUtils.isEmpty treats as empty, so the
		// panel's media control is disabled.
		smsContainer.setMediaButtonEnabled(!TextUtils.isEmpty(mediaAction));

		contactAddView.setOnItemClickListener(new ContactItemClickListener(this));

		final InputFilter smsFilter = new MessageLengthFilter(this);

		messageEdit.setFilters(new InputFilter[] { smsFilter });

		final MeasureSoftInputRelativeLayout layout = (MeasureSoftInputRelativeLayout) findViewById(R.id.measure_soft_input_relative_layout);
		layout.setOnSoftInputListener(new SoftInputListener(this));

		// Focus is applied last, after the adapter, filters and listeners are in place.
		if (template != null) {
			focusControl = template.getValueOr("focus", "control", "");

			if (!TextUtils.isEmpty(focusControl)) {
				if (focusControl.equals("MESSAGE")) {
					messageEdit.requestFocusFromTouch();
				} else if (focusControl.equals("CONTACTS")) {
					contactAddView.requestFocusFromTouch();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		final String[] savedRecipients = savedInstanceState.getStringArray("recipients");

		if (savedRecipients != null && savedRecipients.length > 0) {
			for (int i = 0; i < savedRecipients.length; i++) {
				// Each entry is split back into label and number. A label that itself contains the
				// separator gives more than two parts, and that recipient is dropped.
				final String[] recipInfo = savedRecipients[i].split("##XX##");

				if (recipInfo != null && recipInfo.length == 2) {
					// isConfigured is true so the saved pair is kept as is rather than swapped for
					// a suggestion. The null number puts the text "null" in the ID tag.
					addRecipient(null, recipInfo[0], recipInfo[1], true);
				}
			}
		}

		// Only a non-empty saved message replaces the text onCreate took from the template.
		if (!TextUtils.isEmpty(savedInstanceState.getString("sms"))) {
			messageEdit.setText(savedInstanceState.getString("sms"));
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		final ArrayList recipients = getRecipients();
		final String[] recipStrings = new String[recipients.size()];

		int idx = 0;

		for (Iterator it = recipients.iterator(); it.hasNext();) {
			final String[] data = (String[]) it.next();

			// A recipient labelled "Ann" with number "555" is stored as "Ann##XX##555".
			recipStrings[idx] = data[0] + "##XX##" + data[1];

			idx++;
		}

		outState.putStringArray("recipients", recipStrings);
		outState.putString("sms", messageEdit.getText().toString());
	}

	@Override
	protected final void showErrorPage(final String message) {
		// The given message is not shown; the dialog always uses the same fixed text.
		new MessageDialog(this, "System currently unavailable").show();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.add:
			// Typed text serves as both label and number, but addRecipient may replace both with
			// the first suggestion.
			addRecipient(null, contactAddView.getText().toString(), contactAddView.getText().toString(), false);

			contactAddView.setText("");
			mediaButton.setEnabled(getRecipients().size() > 0);

			break;
		case R.id.send:
			// An empty message submits nothing, but super.onClick still runs for this button.
			if (!TextUtils.isEmpty(messageEdit.getText())) {
				formList.clear();

				for (Iterator it = getRecipients().iterator(); it.hasNext();) {
					final String[] recipInfo = (String[]) it.next();

					if (recipInfo != null && recipInfo.length == 2) {
						formList.add(new Form(recipInfo[1], recipInfo[0])); // add number, display value
					}
				}

				// Text left in the field but never turned into a bubble is also sent, as both name
				// and value.
				if (!TextUtils.isEmpty(contactAddView.getText())) {
					formList.add(new Form(contactAddView.getText().toString(), contactAddView.getText().toString())); // add number, display
				}

				String encodedMessage;

				try {
					// Spaces become "+", so "hi there" is sent as "hi+there".
					encodedMessage = URLEncoder.encode("" + messageEdit.getText(), "utf-8");
				} catch (final UnsupportedEncodingException e) {
					encodedMessage = "" + messageEdit.getText();
				}

				formList.add(new Form("message", encodedMessage));

				submitForm(sendAction, "me");
			}
			super.onClick(v);
			break;
		case R.id.media:
			formList.clear();

			for (Iterator it = getRecipients().iterator(); it.hasNext();) {
				final String[] recipInfo = (String[]) it.next();

				if (recipInfo != null && recipInfo.length == 2) {
					formList.add(new Form(recipInfo[1], recipInfo[0])); // add number, display value
				}
			}

			if (!TextUtils.isEmpty(contactAddView.getText())) {
				formList.add(new Form(contactAddView.getText().toString(), contactAddView.getText().toString())); // add number, display
			}

			String encodedMessage;

			try {
				encodedMessage = URLEncoder.encode("" + messageEdit.getText(), "utf-8");
			} catch (final UnsupportedEncodingException e) {
				encodedMessage = "" + messageEdit.getText();
			}

			formList.add(new Form("message", encodedMessage));

			// Unlike send, which targets "me", the media action is sent to the template's data
			// parent.
			submitForm(mediaAction, template.getValueOr("data", "parent", ""));

			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public final void onCountChanged(final int numRecipients, final boolean textEmpty) {
		if (textEmpty) {
			toggleView.setVisibility(View.VISIBLE);
		} else {
			toggleView.setVisibility(View.INVISIBLE);
		}

		// For example, two recipients with an empty message leave send disabled, and one recipient
		// with "hi" enables it.
		if (numRecipients > 0 && !TextUtils.isEmpty(messageEdit.getText())) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
	}

	/**
	 * Has two modes. With a non-empty display it adds a bubble unless the same label and number
	 * pair already exists. With an empty display it submits the current recipients and message to
	 * addAction instead.
	 */
	protected final void addRecipient(final String number, final String display, final String value, final boolean isConfigured) {
		String title;
		String accountId;

		if (!TextUtils.isEmpty(display)) {
			title = display;
			accountId = value;

			// A pick typed by hand (isConfigured false) is replaced by the first suggestion.
			// Typing "ann" with "Ann Lee" and "555" listed first adds "Ann Lee" with "555", not
			// "ann".
			if (contactAddView != null && !isConfigured && (contactAddView.getAdapter().getCount() > 0)) {
				final ContactSuggestion suggestion = (ContactSuggestion) contactAddView.getAdapter().getItem(0);

				contactAddView.setText("");

				title = suggestion.label;
				accountId = suggestion.number;
			}

			final String[] recip = new String[] { title, accountId };

			boolean recipientExists = false;
			final ArrayList recipients = getRecipients();

			for (Iterator it = recipients.iterator(); it.hasNext();) {
				final String[] data = (String[]) it.next();

				// Duplicates are matched on label and number together, so the same number under a
				// different label becomes a second bubble.
				if (Arrays.equals(data, recip)) {
					recipientExists = true;

					break;
				}
			}

			if (!recipientExists) {
				final TextView bubble = (TextView) View.inflate(this, R.layout.contact_bubble, null);
				bubble.setText(title);

				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				bubble.setLayoutParams(params);
				// Concatenating with an empty string turns a null number into the text "null".
				bubble.setTag(R.string.ID, "" + number);
				bubble.setTag(R.string.LABEL, title);
				bubble.setTag(R.string.NUMBER, accountId);
				bubble.setTag(R.string.TYPE, "contact");

				contactList.addBubble(bubble, true);

				contactList.invalidate();
			}
		} else {
			// Reached only with an empty display, for example tapping add with an empty field.
			formList.clear();

			for (Iterator it = getRecipients().iterator(); it.hasNext();) {
				final String[] recipInfo = (String[]) it.next();

				formList.add(new Form(recipInfo[1], recipInfo[0])); // add number, display value
			}

			// Unlike the send and media paths, the message goes out here without URL-encoding.
			formList.add(new Form("message", "" + messageEdit.getText()));

			submitForm(addAction, "me");
		}
	}

	/**
	 * Returns label and number pairs in bubble order. Children whose number tag is missing or
	 * empty are skipped.
	 */
	final ArrayList getRecipients() {
		final ArrayList recipients = new ArrayList();
		final int childCount = contactList.getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View view = contactList.getChildAt(i);

			if (view.getTag(R.string.NUMBER) != null && !TextUtils.isEmpty((String) view.getTag(R.string.NUMBER))) {
				recipients.add(new String[] { (String) view.getTag(R.string.LABEL), (String) view.getTag(R.string.NUMBER) });
			}
		}

		return recipients;
	}

	// the send button and toggle follow the message as it is typed
	static final class MessageTextWatcher implements TextWatcher {
		private final TemplateSMSComposeActivity activity;

		MessageTextWatcher(final TemplateSMSComposeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
		}

		@Override
		public void afterTextChanged(final Editable text) {
			// Recounts recipients on every edit, so send and the toggle track the text as it is
			// typed.
			activity.onCountChanged(activity.getRecipients().size(), text.length() == 0);
		}
	}

	// a contact offered for the recipient field
	static final class ContactSuggestion {
		final String label;
		final String number;

		ContactSuggestion(final String label, final String number) {
			this.label = label;
			this.number = number;
		}
	}

	// the phone's contacts whose name or number holds the text typed in the recipient field
	static final class ContactAdapter extends BaseAdapter implements Filterable {
		private final TemplateSMSComposeActivity activity;
		private List<ContactSuggestion> suggestions = new ArrayList<ContactSuggestion>();

		ContactAdapter(final TemplateSMSComposeActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return suggestions.size();
		}

		@Override
		public ContactSuggestion getItem(final int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled row is reused when the list passes one; otherwise a standard one-line
			// dropdown row is inflated.
			final TextView row = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
			row.setText(getItem(position).label + "  " + getItem(position).number);
			return row;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(final CharSequence typed) {
					// Names are compared in lower case, while numbers are matched exactly as
					// typed.
					final String text = typed == null ? "" : typed.toString().toLowerCase(Locale.ROOT);
					final List<ContactSuggestion> found = new ArrayList<ContactSuggestion>();
					// Filter runs this off the UI thread, and it scans every phone entry on each
					// change of the typed text.
					final Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
							new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							// An empty field matches nothing, so no suggestions appear until
							// something is typed.
							if (text.length() > 0 && (cursor.getString(0).toLowerCase(Locale.ROOT).contains(text) || cursor.getString(1).contains(text))) {
								found.add(new ContactSuggestion(cursor.getString(0), cursor.getString(1)));
							}
						}
						cursor.close();
					}
					final FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@Override
				protected void publishResults(final CharSequence typed, final FilterResults results) {
					// Runs on the UI thread; the list is swapped and the dropdown refreshed.
					suggestions = (List<ContactSuggestion>) results.values;
					notifyDataSetChanged();
				}

				@Override
				public CharSequence convertResultToString(final Object suggestion) {
					// A picked suggestion writes its label, not its number, into the field.
					return ((ContactSuggestion) suggestion).label;
				}
			};
		}
	}

	// a picked suggestion becomes a recipient's bubble
	static final class ContactItemClickListener implements AdapterView.OnItemClickListener {
		private final TemplateSMSComposeActivity activity;

		ContactItemClickListener(final TemplateSMSComposeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final ContactSuggestion suggestion = (ContactSuggestion) parent.getItemAtPosition(position);
			// isConfigured is true so the picked contact is used as is, not replaced by the first
			// suggestion.
			activity.addRecipient(null, suggestion.label, suggestion.number, true);
			// The field is cleared after the bubble is added, so the next recipient starts from an
			// empty field.
			activity.contactAddView.setText("");
			activity.mediaButton.setEnabled(activity.getRecipients().size() > 0);
		}
	}

	// the recipient field's suggestions close with the keyboard
	static final class SoftInputListener implements za.co.selvevo.connect.ghana.gui.widget.SoftInputListener {
		private final TemplateSMSComposeActivity activity;

		SoftInputListener(final TemplateSMSComposeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSoftInputChanged(final boolean shown) {
			if (!shown) {
				activity.contactAddView.dismissDropDown();
			}
		}
	}
}
