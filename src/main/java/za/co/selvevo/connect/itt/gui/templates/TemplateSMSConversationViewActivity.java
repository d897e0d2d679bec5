/*
 * Shows one message conversation with its composer, contact bubbles and live presence text. The
 * list is a ConversationAdapter wrapped in a HeaderViewListAdapter. updateListState picks the
 * switcher child and schedules scrolls. pendingScroll requests a jump to the newest row, and
 * loadMoreId keeps the earlier first row in view after older messages load. Send and media clicks
 * URL-encode the input and queue it in pendingForms, which the parent drains through
 * pollPendingForms. getForms returns either the tapped contact's number or the adapter's forms,
 * chosen by contactMode as set by the last click. Typing state and presence updates travel through
 * the app's message client and event store.
 */
package za.co.selvevo.connect.itt.gui.templates;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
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
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.entity.ActionData;
import za.co.selvevo.connect.itt.entity.ContactNumber;
import za.co.selvevo.connect.itt.entity.Form;
import za.co.selvevo.connect.itt.entity.Template.TemplateElement;
import za.co.selvevo.connect.itt.gui.SmsSendTask;
import za.co.selvevo.connect.itt.gui.layout.SMSEditPanelLayout;
import za.co.selvevo.connect.itt.gui.widget.DataReference;
import za.co.selvevo.connect.itt.gui.widget.ItemCountListener;
import za.co.selvevo.connect.itt.gui.widget.NoData;
import za.co.selvevo.connect.itt.gui.widget.PivotAnimation;
import za.co.selvevo.connect.itt.gui.widget.WrappingLayout;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplateSMSConversationViewActivity extends TemplateListViewActivity implements View.OnClickListener, ItemCountListener{

	private static final String TAG = TemplateSMSConversationViewActivity.class.getSimpleName();



	/**
	 * The uiid run by the media button. When it is empty, the button is disabled and gets no click
	 * listener.
	 */
	private String mediaAction;

	
	/**
	 * The request type given to SmsSendTask. When it is empty, the whole edit panel is hidden.
	 */
	private String sendAction;
	
	/**
	 * The uiid tagged on every contact bubble. A click whose uiid equals it switches to contact
	 * mode.
	 */
	private String contactAction;

	/**
	 * Saved and restored with the instance state. Message, media and send clicks clear it.
	 */
	private String listPosition;
	
	/**
	 * Set by onCreate and by a change in the last item id, then cleared once updateListState posts
	 * the scroll to the end.
	 */
	private boolean pendingScroll;
	
	private ArrayList<String[]> recipients = new ArrayList<String[]>();
	
	/**
	 * Each entry is one form set holding an encoded message, added by send and media clicks and
	 * handed out oldest first.
	 */
	private Queue<Form[]> pendingForms = new ConcurrentLinkedQueue<Form[]>();

	private List<Form> selectedForms = new ArrayList<Form>();

	private List<ContactNumber> contactNumbers = new ArrayList<ContactNumber>();

	/**
	 * When true, getForms returns contactNumbers; otherwise it returns selectedForms.
	 */
	private boolean contactMode = false;
	
	private boolean animateOnFocus = false;

	TextView countView;

	/**
	 * The default limit, which onCreate replaces with the template's maxMessageLength.
	 */
	int maxLength = 160;
	
	WrappingLayout contactList;

	private TextWatcher textWatcher = new InputTextWatcher(this);

	EditText messageInput;

	private SMSEditPanelLayout editPanel;

	ImageView sendButton;

	TextView toggleView;
	
	String dataParent;
	
	/**
	 * The id of the first row at the moment load more was clicked. updateListState reads it once
	 * and then clears it.
	 */
	String loadMoreId;
	
	boolean pendingFlag;

	/**
	 * A snapshot taken before events are processed, so updateListState can tell that a newer last
	 * row has arrived.
	 */
	private String lastItemId;
	
	private String presenceTextKey;
	
	boolean presenceEnabled;
	
	TypingTask typingTask;
	
	long lastTypingTime;
	
	/**
	 * Passes the conversation layout to the list base class.
	 */
	public TemplateSMSConversationViewActivity() {
		super(R.layout.zone_template_conversation_view);
	}

	// Restarts the typing timeout and reports the new presence state for this conversation.
	void updateTypingStatus(TypingState state) {
		lastTypingTime = System.currentTimeMillis();
		// TYPING always cancels any running task and starts a fresh one, so at most one TypingTask
		// is live. STOPTYPING cancels and drops it. Any other state leaves the task alone, but
		// every call still sends the presence update.
		if(state == TypingState.TYPING) {
			if(typingTask == null) {
				typingTask = new TypingTask(this);
				typingTask.execute();
			} else {
				typingTask.cancel(true);
				typingTask = new TypingTask(this);
				typingTask.execute();
			}
		} else if(state == TypingState.STOPTYPING && typingTask != null) {
			typingTask.cancel(true);
			typingTask = null;
		}
		((FNBApp) getApplicationContext()).messageClient.sendRequest("IGNORE ME", dataParent,
				"fester.presence.status.update", new Form("presence", state.value));
	}

	/**
	 * Pivots the toggle about its centre for 300 ms. fillAfter keeps the end state, and the
	 * listener handles completion.
	 */
	void animateToggle() {
		float centerX = toggleView.getWidth() / 2.0F;
		float centerY = toggleView.getHeight() / 2.0F;
		PivotAnimation animation = new PivotAnimation(centerX, centerY);
		animation.setDuration(300L);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new ToggleAnimationListener(this));
		toggleView.startAnimation(animation);
	}
	
	/**
	 * Returns the id of the adapter's last item, or null when the list, either adapter or the
	 * items are missing.
	 */
	private String getLastItemId() {
		String result = null;
		if(listView != null) {
			HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) listView.getAdapter();
			if(headerListAdapter != null) {
				ConversationAdapter wrappedAdapter = (ConversationAdapter) headerListAdapter.getWrappedAdapter();
				if(wrappedAdapter != null && wrappedAdapter.getCount() > 0) {
					ConversationItem ci = (ConversationItem) wrappedAdapter.getItem(wrappedAdapter.getCount() - 1);
					if(ci != null) {
						result = ci.getId();
					}	
				}	
			}	
		}	
		return result;
	}

	@Override
	public final void updateToggleAndSend(int count, boolean hasMedia) {
		if(!hasMedia) {
			toggleView.setVisibility(View.GONE);
		} else {
			toggleView.setVisibility(View.VISIBLE);
		}	
		if(count > 0 && !TextUtils.isEmpty(messageInput.getText())) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
	}
	
	@Override
	protected final void scrollToItemId(String itemId) {
		super.scrollToItemId(itemId);
		if(listView != null) {
			listView.postDelayed(new ScrollToIdRunnable(this, itemId), 100);
		}
	}
	
	@Override
	protected final void onEventsReceived(String[] types, String[] ignore) {
		// Must run before super, which may add new rows and so move the last id.
		lastItemId = getLastItemId();
		super.onEventsReceived(types, ignore);
		if(presenceEnabled) {
			for (String type : types) {
				// Only presenceupdate events whose id equals the template's presence parent, and
				// whose text is non-empty, set the subtitle. With several matches, the last one in
				// the store wins.
				if ("presenceupdate".equals(type)) {
					FNBApp app = (FNBApp) getApplication();
					List<ActionData> presenceActions = app.eventStore
							.getEvents("presenceupdate");
					for (ActionData action : presenceActions) {
						String from = action.getValue("id");
						String text = action.getValue(presenceTextKey);
						String contact = template.getValue("presence", "parent", "");
						if (contact.equals(from) && titleBar != null && StringUtils.isNotEmpty(text)) {
							TextView tv = (TextView) titleBar.findViewById(R.id.subTitle);
							tv.setText(text);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected final boolean isHomeEnabled() {
		return false;
	}
	
	@Override
	protected final void updateListState() {
		ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
		if (switcher != null) {
			switcher.setVisibility(View.VISIBLE);
		}
		if(listView != null) {
			HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) listView.getAdapter();
			if(headerListAdapter != null) {
				ConversationAdapter wrappedAdapter = (ConversationAdapter) headerListAdapter.getWrappedAdapter();
				if(wrappedAdapter != null) {
					// Neither loaded nor complete shows child 2, and none of the steps below run.
					if(!wrappedAdapter.isLoaded() && !wrappedAdapter.isComplete()) {
						switcher.setDisplayedChild(2);
					} else {
						// A last row that differs from the snapshot means new messages came in, so
						// request a scroll to the end.
						if(lastItemId != null && !lastItemId.equals(getLastItemId())) {
							pendingScroll = true;
						} 
						
						if ((wrappedAdapter.isLoaded() || wrappedAdapter.isComplete())){
							ImageView noDataImage = (ImageView) switcher
									.findViewById(R.id.nada_image);
							TextView noDataMessage = (TextView) switcher
									.findViewById(R.id.nada_message);
	
							// No items shows child 1, with the template's no-data message and
							// image. When the template gives no message, the syserr string is
							// used.
							if (wrappedAdapter.hasNoItems()) {
								switcher.setDisplayedChild(1);
								String msg = this.getString(R.string.syserr);
								if (template != null) {
									NoData nd = template.noData;
									if (nd != null) {
										if (!StringUtils.isEmpty(nd.message)) {
											msg = nd.message;
										}	
										loadImage(noDataImage, nd.image);
									}
								}
	
								if (msg != null) {
									noDataMessage.setText(msg);
								}
							} else {
								if (switcher.getDisplayedChild() != 0) {
									switcher.setDisplayedChild(0);
								}
							}
						}
	
						if (wrappedAdapter.isLoaded()) {
	
							String ucLabel = "";
							DataReference dr;
							// The load more header shows the template's label only when the
							// adapter has more items and the reference label is non-empty.
							// Otherwise the header is removed and hidden.
							if (StringUtils.isEmpty(ucLabel) && wrappedAdapter.hasMore()
									&& (dr = template.loadMoreReference) != null && !StringUtils.isEmpty(dr.label)) {
	
								if (loadMoreHeader != null) {
	
									Button loadMore = (Button) loadMoreHeader
											.findViewById(R.id.loadmore);
									
									loadMore.setText(dr.label);
									loadMoreHeader.setVisibility(View.VISIBLE);
								}
							} else {
								if (loadMoreHeader != null) {
									// Any failure to remove the header is ignored, and it is
									// hidden regardless.
									try {										
										listView.removeHeaderView(loadMoreHeader);
									} catch(Throwable t) {
									}	
									loadMoreHeader.setVisibility(View.INVISIBLE);
								}
							}
						}
	
						
						// The saved selection and offset are applied once, the first time the
						// adapter reports loaded.
						if (wrappedAdapter.isLoaded() && !selectionRestored ) {
							int lastIndex = listState.getPosition("selected");
							int indexOffset = listState.getOffset();
	
							selectionRestored = true;
							listView.setSelectionFromTop(lastIndex, indexOffset);
						}
						
						// After load more, keep the row that was first before loading in view.
						// This also cancels the end scroll. Index -1 means the id is gone, so
						// there is no scroll. loadMoreId is used by this one update only.
						if(loadMoreId != null ) {
							pendingScroll = false;
							int index = wrappedAdapter.getPositionOf(loadMoreId);
							ScrollToPositionRunnable runnable = new ScrollToPositionRunnable(this, index);
							if(index != -1) {
								listView.post(runnable);
							}
							loadMoreId = null;
						}	
						
						if(pendingScroll) {
							// This is the last index: 20 rows scroll to position 19.
							final int count = wrappedAdapter.getCount() -1;
							listView.post(new ScrollToEndRunnable(this, count));
									
							pendingScroll = false;
						}	
					}	
				}	
			}	
		}	
	}

	@Override
	public final Form[] getForms() {
		// Returns a fresh array each call, so callers never hold the backing list.
		return contactMode ? contactNumbers.toArray(new Form[0]) : selectedForms.toArray(new Form[0]);
	}

	@Override
	protected final Form[] pollPendingForms() {
		// Returns null rather than throwing when the queue is empty.
		return pendingForms.isEmpty() ? null : pendingForms.remove();
	}

	@Override
	public void onClick(View view) {

		// Each tag is null when the view lacks it. Views are matched in order, so an icon view is
		// handled as an icon even when its uiid equals contactAction.
		String uiid = (String) view.getTag(R.string.UIID);
		String appearance = (String) view.getTag(R.string.ICON);
		String id = (String) view.getTag(R.string.ID);
		String number = (String) view.getTag(R.string.NUMBER);
		if (view.getId() == R.id.outgoing || view.getId() == R.id.incoming) {
			listPosition = null;
			openMessage(view);
		} else if(view.getId() == R.id.loadmore) {
			loadMoreId=null;
			if(listView != null) {
				HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) listView.getAdapter();
				if(headerListAdapter != null) {
					ConversationAdapter wrappedAdapter = (ConversationAdapter) headerListAdapter.getWrappedAdapter();
					if(wrappedAdapter != null) {
						// The current first row is remembered before loadMore, so updateListState
						// can scroll back to it after older rows arrive above.
						ConversationItem ci = (ConversationItem) wrappedAdapter.getItem(0);
						if(ci != null) {
							loadMoreId = ci.getId();
						}	
					}	
				}	
			}	
			loadMore();
		} else if (view.getId() == R.id.media) {
			listPosition = null;
			// The message is queued only when there is text. Unlike send, the input is not
			// cleared.
			if (! TextUtils.isEmpty(messageInput.getText())) {
				String text = null;
				try {
					// On UnsupportedEncodingException, the raw text is queued instead.
					text = URLEncoder.encode(messageInput.getText().toString(),
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					text = messageInput.getText().toString();
				}
				pendingForms.add(new Form[] { new Form("message", text) });
			}
			performAction(mediaAction, dataParent);
		} else if (view.getId() == R.id.send) {
			listPosition = null;
			if (! TextUtils.isEmpty(messageInput.getText())) {
				contactMode = false;
				String text = null;
				try {
					text = URLEncoder.encode(messageInput.getText().toString(),
							"utf-8");
				} catch (UnsupportedEncodingException e) {
					text = messageInput.getText().toString();
				}

				pendingForms.add(new Form[] { new Form("message", text) });
				String destination = "IGNORE ME";
				String parent = dataParent;
				String requestType = sendAction;
				if (! StringUtils.isEmpty(destination)) {
						// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the
						// thread pool lets sends run in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new SmsSendTask(this, destination, parent, requestType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new SmsSendTask(this, destination, parent, requestType).execute();
						}
				}
				// Clearing the input fires the text watcher, which updates the count and send
				// state.
				messageInput.setText("");
			}
		} else if (appearance != null && appearance.equals("icon")) {
			performAction(uiid, id);
		} else if (uiid != null && uiid.equals(contactAction)) {
			// getForms will now return just this bubble's number, labelled mobile.
			contactMode = true;
			contactNumbers.clear();
			contactNumbers.add(new ContactNumber("mobile", number));
			performAction(contactAction, id);
		} else {
			// Any other click snapshots the adapter's current forms for getForms, then defers to
			// the parent's handling.
			contactMode = false;
			selectedForms.clear();
			if(listView != null) {
				HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) listView.getAdapter();
				if(headerListAdapter != null) {
					ConversationAdapter wrappedAdapter = (ConversationAdapter) headerListAdapter.getWrappedAdapter();
					if(wrappedAdapter != null) {
						List<Form> forms = wrappedAdapter.getForms();
						if(forms != null) {
							selectedForms.addAll(forms);
						}	
					}	
				}	
			}	
			super.onClick(view);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the parent already sees conversation mode while it builds
		// the screen.
		conversationMode = true;
		super.onCreate(savedInstanceState);
		contactList = (WrappingLayout) findViewById(R.id.sms_contact_list);
		messageInput = (EditText) findViewById(R.id.editText1);
		editPanel = (SMSEditPanelLayout) findViewById(R.id.sms_container);
		sendButton = (ImageView) findViewById(R.id.send);
		toggleView = (TextView) findViewById(R.id.toggle);
		// A non-numeric maxMessageLength makes parseInt throw NumberFormatException here.
		maxLength = Integer.parseInt(template.maxMessageLength);
		 sendButton.setEnabled(false);
		 toggleView.getBackground().setLevel(1);
		 toggleView.setOnClickListener(new ToggleClickListener(this));
		 
		 
		 
		 if(listView != null) {
			 listView.setDivider(null);
			 // Always-scroll transcript mode moves the list to the bottom whenever its data
			 // changes.
			 listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			 listView.setOnScrollListener(new ListScrollListener(this));
		 }	

		countView = (TextView) findViewById(R.id.sms_count);
		messageInput.addTextChangedListener(textWatcher);
		
		if (template != null) {
			mediaAction = template.getValue("mediaaction", "uiid", "");
			dataParent = template.getValue("data", "parent", "");
			sendAction = template.getValue("sendaction", "requesttype", "");
			contactAction = template.getValue("contactaction", "uiid", "");
			presenceTextKey = template.getValue("presence", "text", "");
			presenceEnabled = Boolean.parseBoolean(template.getValue("presence", "enabled", "false"));

			if (TextUtils.isEmpty(sendAction)) {
				editPanel.setVisibility(View.GONE);
			} else {
				editPanel.setVisibility(View.VISIBLE);
			}

			// The number is the id with "nr." removed, so "nr.555" gives "555". Only recipients
			// with a display label get a bubble and a recipients entry. The tags let onClick route
			// a bubble tap to the contact branch.
			for (TemplateElement recipient : template.getElements("recipient")) {
				String recipientId = recipient.getAttribute("id");
				String label = recipient.getAttribute("display");
				String number = "";
				if(recipient.getAttribute("id")!=null) {
					number = recipient.getAttribute("id").replace("nr.", "");
				}  
				if (!TextUtils.isEmpty(label)) {
					TextView contactBubble = (TextView) View.inflate(
							TemplateSMSConversationViewActivity.this,
							R.layout.contact_bubble, null);

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					contactBubble.setLayoutParams(lp);
					contactBubble.setText(label + "  >  ");
					contactBubble.setOnClickListener(this);
					contactBubble.setTag(R.string.UIID, contactAction);
					contactBubble.setTag(R.string.ID, recipientId);
					contactBubble.setTag(R.string.LABEL, label);
					contactBubble.setTag(R.string.NUMBER, number);
					recipients.add(new String[] { label, number });
					contactList.addBubble(contactBubble, false);
					contactList.invalidate();

				}
				contactList.invalidate();
			}
			// The bubbles are only useful with a contact action, so the list is hidden without
			// one.
			if (TextUtils.isEmpty(contactAction)) {
				contactList.setVisibility(View.GONE);
			} else {
				contactList.setVisibility(View.VISIBLE);
			}
		}

		editPanel.setMediaButtonEnabled(! TextUtils.isEmpty(mediaAction));
		if (! TextUtils.isEmpty(mediaAction)) {
			View media = editPanel.findViewById(R.id.media);
			media.setOnClickListener(this);
		}
		if (titleBar != null) {					
			if(!presenceEnabled) {
				titleBar.findViewById(R.id.subTitle).setVisibility(View.GONE);
			} else {
				titleBar.findViewById(R.id.subTitle).setVisibility(View.VISIBLE);
			}	
		}
		// The filter reads maxLength, which is set above, so it must be installed after that.
		MessageLengthFilter filter = new MessageLengthFilter(this);
		messageInput.setFilters(new InputFilter[]{filter});
		// Applies any presence text already in the event store before the first live update
		// arrives.
		onEventsReceived(new String[]{"presenceupdate"}, new String[]{"presenceupdate"});
		// Makes the first list update jump to the newest message.
		pendingScroll = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((FNBApp) getApplication()).conversationTracker.reset();
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the value that onSaveInstanceState stored under "listpos".
		listPosition = savedInstanceState.getString("listpos");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(template != null) {
			TextView title = (TextView) findViewById(R.id.title);
			if(title != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				Rect bounds = new Rect();
				Paint textPaint = title.getPaint();
				String displayText = title.getText().toString();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				textPaint.getTextBounds(displayText, 0, displayText.length(), bounds);
				// A title wider than the screen is shrunk. Density 0.75 gets 12 sp; otherwise the
				// size is 10 × density pixels, so density 2.0 gives 20 px.
				if (bounds.width() > metrics.widthPixels) {	
					float density = getResources().getDisplayMetrics().density;
					int textSize = (int)(10.0F * density);
					if (density == 0.75) {
						title.setTextSize(12.0f);
					} else {
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					}
				}
			}
		}
			
		if(listView != null) {
			HeaderViewListAdapter headerListAdapter = (HeaderViewListAdapter) listView.getAdapter();
			if(headerListAdapter != null) {
				ConversationAdapter wrappedAdapter = (ConversationAdapter) headerListAdapter.getWrappedAdapter();
				if(wrappedAdapter != null) {
					// The adapter is refreshed on every resume, so messages that arrived while the
					// screen was paused appear.
					wrappedAdapter.refresh();
				}	
			}	
		}	

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("listpos", listPosition);
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// One-shot: the switcher is revealed at the first focus gain after markAnimateOnFocus,
		// then the flag is cleared.
		if (hasFocus && animateOnFocus) {
			ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
			if (switcher != null) {
				switcher.setVisibility(View.VISIBLE);
			}
			animateOnFocus = false;
		}
	}
	
	@Override
	protected final void markAnimateOnFocus() {
		// Set before calling super, so the flag is already in place when the parent runs.
		animateOnFocus = true;
		super.markAnimateOnFocus();
	}
}
