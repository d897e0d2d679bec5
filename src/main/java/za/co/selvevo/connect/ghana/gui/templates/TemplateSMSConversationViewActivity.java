/*
 * Shows a conversation list with a message composer under it. Typed text is counted against a
 * length limit, then sent or attached as a URL-encoded "message" form that waits in pendingForms
 * until getFormsOrNull hands it out. Recipient bubbles built from the template's recipient
 * elements submit the contact action with one mobile number, and getForms returns that number
 * instead of the list's selected forms while sendToContact is set. refreshListState switches
 * between the loading, no-data and list views and picks where to scroll: the saved position, the
 * message that was first before earlier ones loaded, or the end when a new last message appears.
 * With presence enabled, typing sends typing and stoptyping status requests, a five-second timeout
 * task ends the typing status, and presence records for the template's parent set the action bar
 * status.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import fnb.adapter.ConversationAdapter;
import app.listitem.ConversationItem;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.ContactNumber;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.gui.SendMessageTask;
import za.co.selvevo.connect.ghana.gui.layout.SMSEditPanelLayout;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.FlipAnimation;
import za.co.selvevo.connect.ghana.gui.widget.NoData;
import za.co.selvevo.connect.ghana.gui.widget.OnCountChangeListener;
import za.co.selvevo.connect.ghana.gui.widget.WrappingLayout;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateSMSConversationViewActivity extends TemplateListViewActivity implements View.OnClickListener, OnCountChangeListener {
	
	private static final String TAG = TemplateSMSConversationViewActivity.class.getSimpleName();
	
	/**
	 * Pairs of display text and number, one for each recipient bubble built in onCreate.
	 */
	private ArrayList<String[]> recipients = new ArrayList<String[]>();
	
	/**
	 * Thread-safe first-in first-out queue of message form arrays. Each send or media click with
	 * text adds one array, and getFormsOrNull removes them in order, one per call.
	 */
	private Queue<Form[]> pendingForms = new ConcurrentLinkedQueue<Form[]>();
	
	/**
	 * Copy of the adapter's selected forms, refilled on each generic click and returned by
	 * getForms while sendToContact is false.
	 */
	private List<Form> selectedForms = new ArrayList<Form>();
	
	/**
	 * Holds only the ContactNumber of the last tapped recipient bubble, and getForms returns it
	 * while sendToContact is true.
	 */
	private List<Form> contactNumbers = new ArrayList<Form>();
	
	WrappingLayout contactList;
	
	EditText messageInput;
	ImageView sendButton;
	
	private SMSEditPanelLayout editPanel;
	
	TextView toggleView;
	
	TextView smsCountView;
	
	/**
	 * Read from the template in onCreate and empty when the template lacks them. An empty media
	 * action disables the media button, an empty send action hides the edit panel and an empty
	 * contact action hides the contact list.
	 */
	private String mediaAction;
	private String sendAction;
	private String contactAction;
	
	/**
	 * Parent id of the conversation data, passed with presence, send and media requests.
	 */
	String conversationParent;
	
	/**
	 * Chooses which list getForms returns. A contact bubble click sets it, and send or generic
	 * clicks clear it.
	 */
	private boolean sendToContact = false;
	
	/**
	 * Set by hideSwitcher so that the next window focus gain makes the switcher visible again.
	 */
	private boolean restorePending = false;
	
	/**
	 * Kept across instance state under the key "listpos". It is cleared whenever a message bubble,
	 * send or media is clicked.
	 */
	private String listPosition;
	
	/**
	 * Id of the list's last message, taken just before the base class updates the list.
	 * refreshListState compares it with the new last id to detect an arrived message.
	 */
	private String lastItemId;
	
	/**
	 * Asks for a one-time scroll to the last message. It is set at creation and when the last id
	 * changes, and cleared once the scroll is posted.
	 */
	private boolean scrollToBottom;
	
	boolean needsRefresh;
	
	/**
	 * Id of the first message at the moment "load earlier" was pressed. While it is set, each
	 * refresh posts a scroll back to that message, and the scroll clears it.
	 */
	String loadMoreId;
	
	long lastTypingTime;
	
	boolean presenceEnabled;
	
	private String presenceTextField;
	
	/**
	 * The running typing timeout, or null when none runs.
	 */
	TypingTimeoutTask typingTask;
	
	private TextWatcher textWatcher = new ConversationTextWatcher(this);
	
	public TemplateSMSConversationViewActivity() {
		super(R.layout.zone_template_conversation_view);
	}
	
	/**
	 * Unwraps the conversation adapter from the header adapter and returns the id of its last
	 * item. It returns null when there is no list, adapter, item or item at that position.
	 */
	private String getLastItemId() {
		
		if (listView != null) {
			HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) listView.getAdapter();
			if (headerViewAdapter != null) {
				ConversationAdapter adapter = (ConversationAdapter) headerViewAdapter.getWrappedAdapter();
				if (adapter != null && adapter.getCount() > 0) {
					ConversationItem item = adapter.getItem(adapter.getCount() - 1);
					if (item != null)
						return item.getId();
				}
			}
		}
		return null;
	}
	
	// Restarts or stops the typing timeout and publishes the new presence status
	static void updatePresence(TemplateSMSConversationViewActivity activity, TypingState state) {
		// Each typing call cancels any running timeout and starts a fresh one, so the typing
		// status stops five seconds after the last keystroke. A cancelled AsyncTask never reaches
		// onPostExecute.
		activity.lastTypingTime = System.currentTimeMillis();
		if (state == TypingState.TYPING) {
			if (activity.typingTask == null) {
				activity.typingTask = new TypingTimeoutTask(activity);
				activity.typingTask.execute(new Boolean[0]);
			}
			else {
				activity.typingTask.cancel(true);
				activity.typingTask = new TypingTimeoutTask(activity);
				activity.typingTask.execute(new Boolean[0]);
			}
		}
		else if (state == TypingState.STOPTYPING && activity.typingTask != null) {
			activity.typingTask.cancel(true);
			activity.typingTask = null;
		}
		FNBZone zone = (FNBZone) activity.getApplicationContext();
		String status = state.getStatus();
		// The status goes out as a "presence" form under the conversation parent.
		zone.getTemplateHandler().sendRequest("IGNORE ME", activity.conversationParent, "fester.presence.status.update", new Form("presence", status));
	}
	
	/**
	 * Flips the toggle around its centre over 300 ms, speeding up as it goes. setFillAfter keeps
	 * the end state, and ToggleAnimationListener receives the animation's callbacks.
	 */
	static void animateToggle(TemplateSMSConversationViewActivity activity) {
		float centerX = activity.toggleView.getWidth() / 2.0F;
		float centerY = activity.toggleView.getHeight() / 2.0F;
		FlipAnimation animation = new FlipAnimation(centerX, centerY);
		animation.setDuration(300L);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new ToggleAnimationListener(activity));
		activity.toggleView.startAnimation(animation);
	}
	
	/**
	 * Clears the load-more anchor so refreshListState stops scrolling to it; the result is always
	 * null.
	 */
	static String clearLoadMoreId(TemplateSMSConversationViewActivity activity) {
		activity.loadMoreId = null;
		return null;
	}

	/**
	 * Called by the text watcher with the text length and whether it has reached
	 * MessageLengthFilter.LENGTH. The toggle shows only at or past the limit, and send is enabled
	 * only while the input holds text.
	 */
	@Override
	public final void onCountChanged(int charCount, boolean countOverLimit) {
		if (countOverLimit == false) {
			toggleView.setVisibility(View.GONE);
		}
		else {
			toggleView.setVisibility(View.VISIBLE);
		}
		if (charCount > 0 && !TextUtils.isEmpty(messageInput.getText())) {
			sendButton.setEnabled(true);
		}
		else {
			sendButton.setEnabled(false);
		}
	}

	/**
	 * Records the last message id before the base update so refreshListState can compare it
	 * afterwards. With presence on and a "presenceupdate" type in the batch, each presence record
	 * whose id equals the template's presence parent sets the action bar status to the configured
	 * text field. When several records match, the last one wins.
	 */
	@Override
	protected final void onListUpdated(String[] types) {
		lastItemId = getLastItemId();
		super.onListUpdated(types);
		if (presenceEnabled) {
			for (String type : types) {
				if ("presenceupdate".equals(type)) {
					List<DataRecord> presenceUpdates = ((FNBZone) this.getApplication()).getDataHandler().getRecords("presenceupdate");
					for (DataRecord presenceUpdate : presenceUpdates) {
						final String parent = presenceUpdate.getValue("id");
						presenceUpdate.getValue("parent");
						final String presenceText = presenceUpdate.getValue(presenceTextField);
						if (template.getValueOr("presence", "parent", "").equals(parent)) {
							ActionBarController.getInstance().setStatus(presenceText);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The position lookup runs 100 ms later on the UI thread, after the current layout pass has
	 * had a chance to run. Nothing scrolls if the id is not found by then.
	 */
	protected final void scrollAfterLoad(String itemId) {
		if (listView != null)
			listView.postDelayed(new ScrollRunnable(this, itemId), 100);
	}
	
	@Override
	protected final boolean hasMenu() {
		return false;
	}

	/**
	 * Switcher children: 2 while the adapter is neither loaded nor failed, 1 for no data, and 0
	 * for the list. The no-data view uses the template's text and icon, and falls back to the
	 * system error string.
	 */
	@Override
	protected final void refreshListState() {
		ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
		if (switcher != null) {
			switcher.setVisibility(View.VISIBLE);
		}
		if (listView != null) {
			HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) listView.getAdapter();
			if (headerViewAdapter != null) {
				ConversationAdapter adapter = (ConversationAdapter) headerViewAdapter.getWrappedAdapter();
				if (adapter != null) {
					if (!adapter.isLoaded() && !adapter.hasFailed()) {
						switcher.setDisplayedChild(2);
					}
					else {
						// A changed last id means a message arrived, so the end of the list is
						// scrolled to below. While lastItemId is still null, this check does not
						// fire.
						if (lastItemId != null && !lastItemId.equals(getLastItemId()))
							scrollToBottom = true;
						
						if (adapter.isLoaded() || adapter.hasFailed()) {
							ImageView retry = (ImageView) switcher.findViewById(R.id.nada_image);
							TextView retryMessage = (TextView) switcher.findViewById(R.id.nada_message);
							if (adapter.hasNoData()) {
								switcher.setDisplayedChild(1);
								String message = getString(R.string.syserr);
								if (template != null) {
									NoData noData = template.getNoData();
									if (noData != null) {
										if (!StringUtils.isEmpty(noData.text))
											message = noData.text;
										
										loadImage(retry, noData.iconId);
									}
								}
								if (message != null)
									retryMessage.setText(message);
							}
							else if (switcher.getDisplayedChild() != 0) {
								switcher.setDisplayedChild(0);
							}
						}
						if (adapter.isLoaded()) {
							DataReference dataRef;
							// The load-earlier header shows the template's more-data text while
							// the adapter reports more data. Otherwise the header is removed, any
							// error from the removal is ignored, and the view is hidden.
							if (StringUtils.isEmpty("") && adapter.hasMore()
									&& (dataRef = template.getData()) != null && !StringUtils.isEmpty(dataRef.moreDataText)) {
								if (loadEarlierView != null) {
									Button load = (Button) loadEarlierView.findViewById(R.id.loadmore);
									load.setText(dataRef.moreDataText);
									loadEarlierView.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (loadEarlierView != null) {
									try {
										listView.removeHeaderView(loadEarlierView);
									}
									catch (Throwable ignore) {
									}
									loadEarlierView.setVisibility(View.INVISIBLE);
								}
							}
						}
						if (adapter.isLoaded()) {
							// The saved scroll position is applied once, on the first loaded
							// refresh.
							if (!scrollRestored) {
								final int position = scrollState.getPosition();
								final int top = scrollState.getTop();
								scrollRestored = true;
								listView.setSelectionFromTop(position, top);
							}
						}
						// Scrolls back to the message that was first before earlier messages
						// loaded, and the runnable clears loadMoreId. A position of -1 means the
						// id is not in the adapter: nothing is posted and the id stays set for the
						// next refresh.
						if (loadMoreId != null) {
							final int position = adapter.getPosition(loadMoreId);
							Runnable setSelectionRunnable = new LoadMoreScrollRunnable(this, position);
							if (position != -1)
								listView.post(setSelectionRunnable);
						}
						// Scrolls to the last item; for example, 30 items target position 29 plus
						// the header count. The flag is cleared at once so later refreshes keep
						// their place.
						if(scrollToBottom) {
							int pos = adapter.getCount() - 1;
							listView.post(new ScrollToEndRunnable(this, pos));
							scrollToBottom = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * toArray builds a new array, so later clears of either list leave a returned array unchanged.
	 */
	@Override
	public final Form[] getForms() {
		return sendToContact ? contactNumbers.toArray(new Form[0]) : selectedForms.toArray(new Form[0]);
	}
	
	@Override
	public void onClick(View view) {
		// Tags set on recipient bubbles and list items drive the routing below once the fixed view
		// ids have been checked.
		final String uiid = (String) view.getTag(R.string.UIID);
		final String icon = (String) view.getTag(R.string.ICON);
		final String formControlParent = (String) view.getTag(R.string.ID);
		view.getTag(R.string.LABEL);
		final String recipientId = (String) view.getTag(R.string.NUMBER);
		
		if (view.getId() == R.id.outgoing || view.getId() == R.id.incoming) {
			listPosition = null;
			super.onClick(view);
		}
		else if (view.getId() == R.id.loadmore) {
			loadMoreId = null;
			if (listView != null) {
				HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) listView.getAdapter();
				if (headerViewAdapter != null) {
					ConversationAdapter adapter = (ConversationAdapter) headerViewAdapter.getWrappedAdapter();
					if (adapter != null) {
						// The first item is remembered so that refreshListState can scroll back to
						// it after earlier messages load.
						ConversationItem item = adapter.getItem(0);
						if (item != null)
							loadMoreId = item.getId();
					}
				}
			}
			
			loadMore();
		}
		else if (view.getId() == R.id.media) {
			listPosition = null;
			// The text is URL-encoded as UTF-8 and queued for getFormsOrNull before the media
			// action is submitted. If encoding fails, the plain text is queued. With an empty
			// input, the media action is submitted without a message.
			if (!TextUtils.isEmpty(messageInput.getText())) {
				String encodedText;
				try {
					encodedText = URLEncoder.encode(messageInput.getText().toString(), "utf-8");
				}
				catch (UnsupportedEncodingException e) {
					encodedText = messageInput.getText().toString();
				}
				pendingForms.add(new Form[] { new Form("message", encodedText) });
			}
			submitForm(mediaAction, conversationParent);
		}
		else if (view.getId() == R.id.send) {
			listPosition = null;
			// Send does nothing for an empty input. Otherwise the message is queued,
			// SendMessageTask starts with the send action and conversation parent, and the input
			// is cleared. Clearing the input runs the text watcher, which resets the count,
			// disables send and, if a timeout runs, sends stoptyping.
			if (!TextUtils.isEmpty(messageInput.getText())) {
				sendToContact = false;
				String encodedText;
				try {
					encodedText = URLEncoder.encode(messageInput.getText().toString(), "utf-8");
				}
				catch (UnsupportedEncodingException e) {
					encodedText = messageInput.getText().toString();
				}
				pendingForms.add(new Form[] { new Form("message", encodedText) });
				if (!StringUtils.isEmpty("IGNORE ME"))
					new SendMessageTask(this, "IGNORE ME", conversationParent, sendAction).execute();
				
				messageInput.setText("");
			}
		}
		else if (icon != null && icon.equals("icon")) {
			// A view tagged "icon" submits its own UIID with its ID tag as the parent.
			submitForm(uiid, formControlParent);
		}
		else if (uiid != null && uiid.equals(contactAction)) {
			sendToContact = true;
			contactNumbers.clear();
			contactNumbers.add(new ContactNumber("mobile", recipientId));
			submitForm(contactAction, formControlParent);
		}
		else {
			// Any other click copies the adapter's selected forms for getForms before the base
			// class handles the view.
			sendToContact = false;
			selectedForms.clear();
			if (listView != null) {
				HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) listView.getAdapter();
				if (headerViewAdapter != null) {
					ConversationAdapter adapter = (ConversationAdapter) headerViewAdapter.getWrappedAdapter();
					if (adapter != null) {
						List<Form> selected = adapter.getSelectedForms();
						if (selected != null) {
							selectedForms.addAll(selected);
						}
					}
				}
			}
			super.onClick(view);
		}
	}

	/**
	 * Looks up the composer views and reads the template's actions and presence settings. It
	 * builds a bubble for each recipient that has display text and fits the input with the length
	 * filter. It ends by applying any stored presence update and asking the first refresh to
	 * scroll to the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showLoadEarlier = true;
		super.onCreate(savedInstanceState);
		contactList = (WrappingLayout) findViewById(R.id.sms_contact_list);
		messageInput = (EditText) findViewById(R.id.editText1);
		
		editPanel = (SMSEditPanelLayout) findViewById(R.id.sms_container);
		
		sendButton = (ImageView) findViewById(R.id.send);
		toggleView = (TextView) findViewById(R.id.toggle);
		
		sendButton.setEnabled(false);
		
		toggleView.getBackground().setLevel(1);
		toggleView.setOnClickListener(new ToggleClickListener(this));
		
		if (listView != null) {
			listView.setDivider(null);
			// Normal transcript mode scrolls to new items only while the list is already showing
			// its bottom.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			listView.setOnScrollListener(new ConversationScrollListener(this));
		}

		//character count
		smsCountView = (TextView) findViewById(R.id.sms_count);

		//sms count check
		messageInput.addTextChangedListener(textWatcher);
		
		if (template != null) {
			mediaAction = template.getValueOr("mediaaction", "uiid", "");
			conversationParent = template.getValueOr("data", "parent", "");
			sendAction = template.getValueOr("sendaction", "requesttype", "");
			contactAction = template.getValueOr("contactaction", "uiid", "");
			
			presenceTextField = template.getValueOr("presence", "text", "");
			// parseBoolean gives true only for a case-insensitive "true"; an absent value defaults
			// to "false".
			presenceEnabled = Boolean.parseBoolean(template.getValueOr("presence", "enabled", "false"));
			
			if(TextUtils.isEmpty(sendAction)) {
				editPanel.setVisibility(View.GONE);
			}
			else {
				editPanel.setVisibility(View.VISIBLE);
			}
			TemplateElement[] elements = template.getElements("recipient");
			if (elements != null) {
				for (TemplateElement element : elements) {
					final String label = element.getAttribute("id");
					final String display = element.getAttribute("display");
					
					// The number is the element id with every "nr." removed; for example, "nr.12"
					// gives "12". With a null id the number stays empty, and the ID tag holds the
					// text "null" from label + "".
					String number = "";
					if (element.getAttribute("id") != null) {
						number = element.getAttribute("id").replace("nr.", "");
					}
					
					// Only elements with display text get a bubble. Its tags carry the action, id,
					// label and number that onClick reads back.
					if (!TextUtils.isEmpty(display)) {
						final View recipientButton = View.inflate(this, R.layout.contact_bubble, null);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.WRAP_CONTENT,
				                RelativeLayout.LayoutParams.WRAP_CONTENT);
						recipientButton.setLayoutParams(params);
						
						TextView textView = ((TextView) recipientButton);
						textView.setText(display + "  >  ");
						
						textView.setOnClickListener(this);
						
						recipientButton.setTag(R.string.UIID, contactAction);
						recipientButton.setTag(R.string.ID, label + "");
						recipientButton.setTag(R.string.LABEL, display);
						recipientButton.setTag(R.string.NUMBER, number);
						recipients.add(new String[] { display, number });
						
						
						contactList.addBubble(recipientButton, false);
						contactList.invalidate();
					}
					contactList.invalidate();
				}
			}
			if (TextUtils.isEmpty(contactAction)) {
				contactList.setVisibility(View.GONE);
			}
			else {
				contactList.setVisibility(View.VISIBLE);
			}
			
		}
		// The media button is enabled and wired to onClick only when the template names a media
		// action.
		editPanel.setMediaButtonEnabled(!TextUtils.isEmpty(mediaAction));
		if (!TextUtils.isEmpty(mediaAction)) {
			View mediaButton = editPanel.findViewById(R.id.media);
			mediaButton.setOnClickListener(this);
		}
		if (!presenceEnabled)
			ActionBarController.getInstance().setStatus("");
		
		MessageLengthFilter lengthInputFilter = new MessageLengthFilter(this);
		messageInput.setFilters(new InputFilter[] { lengthInputFilter });

		// Runs the presence check once so that a stored presence update shows before any new one
		// arrives. It also records lastItemId.
		onListUpdated(new String[] { "presenceupdate" });

		scrollToBottom = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FNBZone zone = ((FNBZone) this.getApplication());
		// The application's media handler is released after the base teardown.
		zone.getMediaHandler().release();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listPosition = savedInstanceState.getString("listpos");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (template != null) {
			final TextView title = (TextView) findViewById(R.id.title);
			if (title != null) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				Rect bounds = new Rect();
				Paint paint = title.getPaint();
				String sampleText = title.getText().toString();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				paint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
				// The title is shrunk only when its measured text is wider than the screen. The
				// size is 10 × density pixels, e.g. 2.0 gives 20 px. Density 0.75 uses 12 sp
				// instead of 7 px.
				if (bounds.width() > displayMetrics.widthPixels) {
					float scale = getResources().getDisplayMetrics().density;
					int pixel = 10;
					int pixelsTextSize = (int)(pixel * scale);   
					if(scale == 0.75) {
						title.setTextSize(12);
					}
					else {
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelsTextSize);
					}
				}
			}
		}
		// The conversation adapter is refreshed on every resume.
		if (listView != null) {
			HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) listView.getAdapter();
			if (headerViewAdapter != null) {
				ConversationAdapter adapter = (ConversationAdapter) headerViewAdapter.getWrappedAdapter();
				if (adapter != null) {
					adapter.refresh();
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under "listpos" and read back in onRestoreInstanceState.
		outState.putString("listpos", listPosition);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Shows the switcher again on the first focus gain after hideSwitcher hid it. Later focus
		// changes do nothing until it is hidden again.
		if (hasFocus && restorePending) {
			ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
			if (switcher != null) {
				switcher.setVisibility(View.VISIBLE);
			}
			restorePending = false;
		}
	}
	
	@Override
	protected final Form[] getFormsOrNull() {
		// Removes and returns the oldest queued message forms, or null when none are waiting.
		return pendingForms.isEmpty() ? null : pendingForms.remove();
	}
	
	@Override
	protected final void hideSwitcher() {
		restorePending = true;
		super.hideSwitcher();
	}

	/*
	 * the message as it is typed: the characters left, the send button and toggle, and (with
	 * presence on) that the user is typing or has stopped
	 */
	static final class ConversationTextWatcher implements TextWatcher {
		private final TemplateSMSConversationViewActivity activity;

		ConversationTextWatcher(TemplateSMSConversationViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable text) {
			// Shows the characters left: LENGTH minus the text length, so 12 typed characters show
			// LENGTH - 12.
			activity.smsCountView.setText(String.valueOf(MessageLengthFilter.LENGTH - text.length()));
			activity.onCountChanged(text.length(), text.length() >= MessageLengthFilter.LENGTH);
			// An empty input sends stoptyping only while a timeout runs, so clearing an already
			// idle input sends nothing.
			if (activity.presenceEnabled) {
				if (text.length() > 0) {
					updatePresence(activity, TypingState.TYPING);
				}
				else if (activity.typingTask != null) {
					updatePresence(activity, TypingState.STOPTYPING);
				}
			}
		}
	}

	// the presence the conversation's other side is told
	enum TypingState {
		TYPING("typing"),
		STOPTYPING("stoptyping");

		/**
		 * The text sent as the "presence" form value.
		 */
		private final String status;

		TypingState(String status) {
			this.status = status;
		}

		String getStatus() {
			return status;
		}
	}

	// a pause in typing that outlasts the timeout stops the typing presence
	static final class TypingTimeoutTask extends AsyncTask<Boolean, Void, Boolean> {
		/**
		 * Five seconds, in milliseconds, of no typing before the typing status ends.
		 */
		static final long TIMEOUT = 5000L;
		private final TemplateSMSConversationViewActivity activity;

		TypingTimeoutTask(TemplateSMSConversationViewActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				// Sleeps on a background thread. cancel(true) interrupts the sleep, and the task
				// then returns false.
				Thread.sleep(TIMEOUT);
			}
			catch (InterruptedException e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean timedOut) {
			// Runs on the UI thread only for a task that was not cancelled. A full wait sends
			// stoptyping and clears the task.
			if (timedOut) {
				updatePresence(activity, TypingState.STOPTYPING);
			}
		}
	}

	// shows the message with the id
	static final class ScrollRunnable implements Runnable {
		private final TemplateSMSConversationViewActivity activity;
		private final String itemId;

		ScrollRunnable(TemplateSMSConversationViewActivity activity, String itemId) {
			this.activity = activity;
			this.itemId = itemId;
		}

		@Override
		public void run() {
			// The id is looked up at run time, because the list may have changed since the
			// runnable was posted. A result of -1 means the id is absent, and nothing scrolls.
			int position = ((ConversationAdapter) ((HeaderViewListAdapter) activity.listView.getAdapter()).getWrappedAdapter()).getPosition(itemId);
			if (position != -1) {
				new ScrollToEndRunnable(activity, position).run();
			}
		}
	}

	// shows the message that was first before earlier ones loaded, once
	static final class LoadMoreScrollRunnable implements Runnable {
		private final TemplateSMSConversationViewActivity activity;
		private final int position;

		LoadMoreScrollRunnable(TemplateSMSConversationViewActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void run() {
			new ScrollToEndRunnable(activity, position).run();
			// Clearing the anchor after the scroll stops later refreshes from scrolling there
			// again.
			clearLoadMoreId(activity);
		}
	}

	// shows the message at the position (the last one, after a new one arrived)
	static final class ScrollToEndRunnable implements Runnable {
		private final TemplateSMSConversationViewActivity activity;
		private final int position;

		ScrollToEndRunnable(TemplateSMSConversationViewActivity activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void run() {
			// Adapter positions leave out header rows but list positions count them, so the header
			// count is added; for example, item 5 with one header selects row 6.
			activity.listView.setSelection(position + activity.listView.getHeaderViewsCount());
		}
	}

	// scrolling the messages puts the keyboard away
	static final class ConversationScrollListener implements AbsListView.OnScrollListener {
		private final TemplateSMSConversationViewActivity activity;

		ConversationScrollListener(TemplateSMSConversationViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			// The keyboard is hidden when the user starts dragging the list, not when the list
			// scrolls by itself.
			if (state == SCROLL_STATE_TOUCH_SCROLL) {
				((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.messageInput.getWindowToken(), 0);
			}
		}

		@Override
		public void onScroll(AbsListView view, int first, int visible, int total) {
		}
	}
}
