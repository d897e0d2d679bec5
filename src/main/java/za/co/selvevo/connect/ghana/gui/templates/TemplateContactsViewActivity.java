/*
 * Drives a contacts screen with a phone keypad. Typed digits filter a contacts list and can be
 * called, saved to contacts, or submitted as forms. onCreate wires the list adapter, the broadcast
 * receiver and the phone-service binding. onResume looks up the keypad views and restores the
 * keypad's shown or hidden state from shared preferences. Each filter change goes to a
 * single-thread executor, and the adapter's observer calls refreshListState. Calls go over data
 * through a form submission when the bound phone service reports secure; otherwise a chooser
 * dialog can lead to a normal mobile call.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fnb.adapter.ContactsAdapter;
import fnb.adapter.ConversationAdapter;
import fnb.adapter.FilterAdapter;
import fnb.cache.TemplateCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.ContactNumber;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.gui.ContactChooserDialog;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.util.ContactLookup;
import za.co.selvevo.connect.ghana.gui.util.DtmfTones;
import za.co.selvevo.connect.ghana.gui.util.ListPositionState;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.NoData;
import za.co.selvevo.connect.ghana.gui.widget.SearchTouchHandler;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.ThreadPools;
import za.co.selvevo.connect.ghana.voip.PhoneBinder;
import za.co.selvevo.connect.ghana.voip.PhoneService;

public class TemplateContactsViewActivity extends ZoneActivity {
  private static final String TAG = TemplateContactsViewActivity.class.getSimpleName();

  /**
   * Kept in a static field, so it outlives this activity instance; it is set only when a contact's
   * chevron is tapped while the search field holds text.
   */
  private static String savedSearch;
  /**
   * Static, so the scroll position saved when an item is tapped survives the activity being
   * recreated; onResume and refreshListState both scroll back to it.
   */
  private static ListPositionState listPosition = new ListPositionState();
  /**
   * Holds the number from the most recent callNumber after StringUtils.cleanNumber, shared by
   * every instance.
   */
  private static String lastDialedNumber;

  private ContactLookup contactLookup;

  // UI
  EditText searchField;
  
  private LinearLayout zeroKeyLayout;
  private TableRow row1; 
  private TableRow row2;
  private TableRow row3;
  private TableRow row4;
  private Button saveButton;
  private RelativeLayout searchBarLayout;
  private boolean keypadHidden;
  private ToneGenerator toneGenerator;
  private RelativeLayout searchBar;
  private ListView listView;
  
  // Phone
  private int[] signalThresholds = new int[] { 200, 100, 50, 30, 10 };
  /**
   * Number of signal bars, from 0 to 5, set by setSignalStrength and read when the options menu is
   * built.
   */
  public int signalLevel = 0;
  /**
   * Set by the service connection's callbacks; onDestroy unbinds only while this is true.
   */
  public boolean bound;
  /**
   * Stays null until the binding connects, and callNumber then takes the dialog path.
   */
  public PhoneService phoneService;

  /**
   * Rebuilt just before each call or submit and handed out through getForms; the raw list holds
   * both ContactNumber and Form entries.
   */
  private List forms = new ArrayList<Form>();
  private EditText filterText;
  private ContactsAdapter contactsAdapter;

  /**
   * One worker thread, so filter tasks run one at a time in the order they were submitted.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(1, ThreadPools.factory());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    /* Create Activity */
    super.onCreate(savedInstanceState);

    // The application object must be an FNBZone, or this cast fails.
    FNBZone zone = (FNBZone) getApplicationContext();
    TemplateCache settings = zone.getTemplateHandler();

    // Signal strength
    for (int i = 0; i < signalThresholds.length; i++) {
      // TemplateCache.SIGNAL_KEYS needs at least as many entries as signalThresholds. A missing
      // value or one that is not all digits keeps the default.
      String value = settings.getProperty(TemplateCache.SIGNAL_KEYS[i]);

      // A property such as "75" replaces the matching default threshold; "", "7a" or a missing key
      // keep the built-in value.
      if ((value != null) && value.matches("\\d+")) {
        signalThresholds[i] = Integer.parseInt(value);
      }
    }

    // The contact lookup util
    contactLookup = new ContactLookup(); 
    // TYPE_NULL keeps the soft keyboard from opening, so text only enters this field through the
    // keypad, hardware keys or code.
    searchField = (EditText) findViewById(R.id.contact_search);
    searchField.setInputType(InputType.TYPE_NULL);

    // Set up tone generator for the keypad
    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);

    // Everything in this block needs a template; without one, listView stays null and list
    // filtering does nothing.
    searchBarLayout = null;
    if (template != null) {
      // The searchbar layout
      View search = getLayoutInflater().inflate(R.layout.search, null);

      // List view customisation
      contactsAdapter = new ContactsAdapter(this, template);

      // Adding a header before setAdapter makes the ListView wrap the adapter in a
      // HeaderViewListAdapter. The header is removed again, but the wrapper remains, which the
      // HeaderViewListAdapter casts elsewhere in this class depend on.
      listView = (ListView) findViewById(R.id.list);
      listView.addHeaderView(search);
      listView.setAdapter(contactsAdapter);
      try {
        listView.removeHeaderView(search);
      } catch (Throwable th) {}
      // The observer calls refreshListState each time the adapter's data changes, and the empty
      // filter then loads the full list.
      contactsAdapter.registerDataSetObserver(new AdapterObserver(this));
      contactsAdapter.setFilter("");
    }

    // Specify the broadcast action we want to listen to
    registerReceiver(filterReceiver, new IntentFilter("za.co.selvevo.connect.ghana.event.contacts.filter.math"));
    // The same receiver is registered under three filters, and the single unregisterReceiver in
    // onDestroy drops every filter registered for it.
    registerReceiver(filterReceiver, new IntentFilter("za.co.selvevo.connect.ghana.event.contacts.filter.nomatch"));
    registerReceiver(filterReceiver, new Event.Filter(BroadcastActions.PHONE_QUALITY));

    // Early bind the phone service
    bindService(new Intent(this, PhoneService.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Built during field initialisation, before onCreate runs, so it exists by the time it is
   * registered.
   */
  private BroadcastReceiver filterReceiver = new ContactsReceiver(this);
  ServiceConnection serviceConnection = new PhoneServiceConnection(this);

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_add:
        // The menu's add action only works by clicking the taskbar's right button, and only when
        // that button is tagged as a NAVIGATE action.
        Button rightButton = (Button) findViewById(R.id.taskbar_right);
        if (rightButton != null) {
          Object type = rightButton.getTag(R.string.TYPE);
          if ("NAVIGATE".equals(type)) {
            onClick(rightButton);
          }
        }
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is cleared and inflated again on each rebuild, so the signal icon always reflects
    // the current signalLevel.
    menu.clear();
    getMenuInflater().inflate(R.menu.zone_call, menu);

    MenuItem item = menu.findItem(R.id.action_signal);
    // Set up icon
    switch (signalLevel)
    {
      case 5:
        item.setIcon(R.drawable.calling_full_signal_strength_icon);
        break;
      case 4:
        item.setIcon(R.drawable.calling_4_signal_strength_icon);
        break;
      case 3:
        item.setIcon(R.drawable.calling_3_signal_strength_icon);
        break;
      case 2:
        item.setIcon(R.drawable.calling_2_signal_strength_icon);
        break;
      case 1:
        item.setIcon(R.drawable.calling_1_signal_strength_icon);
        break;
      default:
        item.setIcon(R.drawable.calling_no_signal_strength_icon);
        break;
    }
    return super.onCreateOptionsMenu(menu);
  }

  // Signal strength
  public final void setSignalStrength(int strength) {
    // The result is one more than the index of the last threshold that is at or above the
    // strength. With the defaults {200,100,50,30,10}, a latency of 40 meets 200, 100 and 50,
    // giving 3 bars; 5 gives 5 bars; 250 meets none and gives 0.
    int value = 0;

    for (int i = 0; i < signalThresholds.length; i++) {
      if (strength <= signalThresholds[i]) {
        value = i + 1;
      }
    }
    signalLevel = value;
    // Rebuilds the options menu so onCreateOptionsMenu picks the icon for the new level.
    supportInvalidateOptionsMenu(); // Update the menu item (toolbar)
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Releases the tone generator's native resources; appendDigit must not run after this.
    toneGenerator.release();
    // Queued filter tasks may still finish, but no new ones are accepted.
    executor.shutdown();

    // Unregister this receiver
    unregisterReceiver(filterReceiver);

    // Stop listening to phone service
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Digits and the top letter row of a hardware keyboard
    switch (keyCode) {
      // Both number keys and the letter row Q to P map to 1 through 0, matching their places on a
      // keyboard. The event still goes to the base class afterwards.
      case KeyEvent.KEYCODE_0:
      case KeyEvent.KEYCODE_P:
        appendDigit("0");
        break;
      case KeyEvent.KEYCODE_1:
      case KeyEvent.KEYCODE_Q:
        appendDigit("1");
        break;
      case KeyEvent.KEYCODE_2:
      case KeyEvent.KEYCODE_W:
        appendDigit("2");
        break;
      case KeyEvent.KEYCODE_3:
      case KeyEvent.KEYCODE_E:
        appendDigit("3");
        break;
      case KeyEvent.KEYCODE_4:
      case KeyEvent.KEYCODE_R:
        appendDigit("4");
        break;
      case KeyEvent.KEYCODE_5:
      case KeyEvent.KEYCODE_T:
        appendDigit("5");
        break;
      case KeyEvent.KEYCODE_6:
      case KeyEvent.KEYCODE_Y:
        appendDigit("6");
        break;
      case KeyEvent.KEYCODE_7:
      case KeyEvent.KEYCODE_U:
        appendDigit("7");
        break;
      case KeyEvent.KEYCODE_8:
      case KeyEvent.KEYCODE_I:
        appendDigit("8");
        break;
      case KeyEvent.KEYCODE_9:
      case KeyEvent.KEYCODE_O:
        appendDigit("9");
        break;
      case KeyEvent.KEYCODE_DEL:
        deleteLastDigit();
        break;
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onClick(View view) {
    // The next steps find the tapped view's vertical span on screen and the top of the search bar.
    // If no search bar has been set, its top stays 0.
    final int[] location = new int[2];
    final int[] slideLocation = new int[2];

    int height = view.getHeight();
    int top = 0;
    int bottom = 0;
    boolean cantclick = false;
    view.getLocationOnScreen(location);
    if (searchBar != null) {
      searchBar.getLocationOnScreen(slideLocation);
    }
    // The bottom is pulled up by 5 pixels, so a view whose edge only touches the search bar's top
    // is not treated as overlapping it.
    bottom = height + location[1]-5;
    top = location[1];
    int slideTop = slideLocation[1];
    switch (view.getId()) {
      case R.id.contact_save: {
        // Collect the digits
        String number = searchField.getText().toString();

        // Submit form
        if (!StringUtils.isEmpty(number)) {
          // The save button's UIID tag comes from the template's savecontactaction element, which
          // onResume sets.
          submitForm((String) saveButton.getTag(R.string.UIID), number);
        }
        break;
      }

      case R.id.dialer:
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        String select = searchField.getText().toString();
        // With an empty field the first number from ContactLookup is filled in and dialled. When
        // that list is empty, or its first entry is empty, the tap does nothing.
        if (StringUtils.isEmpty(select)) {
          List<String> num = ContactLookup.getNumbers(this);
          if (!num.isEmpty() && !StringUtils.isEmpty(num.get(0))) {
            select = num.get(0);
            searchField.setText(select);

            // Set form
            forms.clear();
            forms.add(new ContactNumber("mobile", searchField.getText().toString()));
            // The dialer's UIID tag is set in onResume, so tapping the dialer before it has a tag
            // would fail on toString.
            callNumber(view.getTag(R.string.UIID).toString(), searchField.getText().toString());
          }
        } else {
          // Set form
          forms.clear();
          forms.add(new ContactNumber("mobile", searchField.getText().toString()));
          callNumber(view.getTag(R.string.UIID).toString(), searchField.getText().toString());
        }
        break;

      case R.id.history:
        submitForm((String)view.getTag(R.string.UIID),
            (String)view.getTag(R.string.PARENT));
        break;

      case R.id.listitem:
        rememberPosition(view);  
        // A tap is ignored while the visible keypad's search bar top edge cuts through the item.
        // For example, an item from 900 to 995 on screen with the bar's top at 950 is blocked.
        if ((bottom > slideTop) && (top < slideTop) && (!keypadHidden)) {
          cantclick = true;
        }
        if (cantclick == false) {
          forms.clear();
          // The item's tags hold a count as a string and then that many entries, each written as
          // "number##type". So "123##work" becomes a ContactNumber of type work for number 123.
          int total = Integer.valueOf((String)view.getTag(R.string.TOTALNUMBERS));      // Retrieve the total number of items in the list
          for (int x = 0; x < total; x++)
          {
            // The tag keys of the contact entries follow each other from a fixed base key
            String[] num = ((String) view.getTag(ContactsAdapter.NUMBER_TAGS + x)).split("##"); // Extract the contact entries one at a time
            forms.add(new ContactNumber(num[1], num[0]));
          }

          // The number actually dialled is the item's NUMBER tag; the collected entries only
          // become the forms sent with the call.
          callNumber((String) view.getTag(R.string.UIID), (String) view.getTag(R.string.NUMBER));
        }
        // List items are also passed on to the base handler
        super.onClick(view);
        break;

      case R.id.chevroncontainer:
        rememberPosition(view);  
        if ((bottom > slideTop) && (top < slideTop) && (!keypadHidden)) {
          cantclick = true;
        }   
        if (cantclick == false) {
          View chevron = view.findViewById(R.id.chevron);

          forms.clear();
          // Unlike a list item, missing entries are skipped here, and each entry is added as a
          // plain Form instead of a ContactNumber.
          int total = Integer.valueOf((String)chevron.getTag(R.string.TOTALNUMBERS));   // Retrieve the total number of items in the list
          for (int x = 0; x < total; x++)
          {
            String number = (String) chevron.getTag(ContactsAdapter.NUMBER_TAGS + x);
            if (number != null) {
              // Extract the contact entries one at a time
              String[] num = number.split("##"); 
              forms.add(new Form(num[1], num[0]));
            }
          }

          // The submission uses the chevron child's tags, not the tags on the tapped container.
          submitForm((String) chevron.getTag(R.string.UIID), (String) chevron.getTag(R.string.ID));
          // The search text is kept only when it is non-empty, so an empty field leaves any
          // earlier saved search in place.
          if (!TextUtils.isEmpty(searchField.getText())) {
            savedSearch = searchField.getText().toString();
          }
        }
        break;

      case R.id.chevron:
        rememberPosition(view);  
        if ((bottom > slideTop) && (top < slideTop) && (!keypadHidden)) {
          cantclick = true;
        }
        if (cantclick == false) {
          submitForm((String) view.getTag(R.string.UIID), (String) view.getTag(R.string.ID));
        }
        break;

      // Toggles the keypad, and the new state is written to preferences so the next onResume
      // restores it.
      case R.id.keypad:
        if (keypadHidden) {
          showKeypad();
        } else {
          hideKeypad();
        }
        break;

      case R.id.hash:
      case R.id.star:
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);  
        // The hash and star keys carry the character to append in their plain tag.
        appendDigit((String) view.getTag());
        break;

      case R.id.D1:
        appendDigit("1");
        break;

      case R.id.D2:
        appendDigit("2");
        break;

      case R.id.D3:
        appendDigit("3");
        break;

      case R.id.D4:
        appendDigit("4");
        break;

      case R.id.D5:
        appendDigit("5");
        break;

      case R.id.D6:
        appendDigit("6");
        break;

      case R.id.D7:
        appendDigit("7");
        break;

      case R.id.D8:
        appendDigit("8");
        break;

      case R.id.D9:
        appendDigit("9");
        break;

      default:
        super.onClick(view);
        break;
    }
  }

  /**
   * Chooses which child of the switcher to show. Child 2 is shown while the adapter has neither
   * loaded nor failed, child 1 when it has no data, and child 0 otherwise. It then adjusts the
   * header and the more footer, and scrolls back to the saved position.
   */
  final void refreshListState() {
    ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);

    ListView list = (ListView) findViewById(R.id.list);

    if (list != null) {
      // This cast relies on the wrapper created in onCreate.
      HeaderViewListAdapter wrapped = (HeaderViewListAdapter) list.getAdapter();

      if (wrapped != null) {
        ConversationAdapter adapter = (ConversationAdapter) wrapped.getWrappedAdapter();

        if (adapter != null) {
          // While loading, the method returns here, so the header, the footer and the scroll
          // position are left untouched until a later refresh.
          if (!adapter.isLoaded() && !adapter.hasFailed()) {
            switcher.setDisplayedChild(2);
            return;
          } else if (adapter.isLoaded() || adapter.hasFailed()) {
            ImageView icon = (ImageView) switcher.findViewById(R.id.nada_image);
            TextView text = (TextView) switcher.findViewById(R.id.nada_message);

            if (adapter.hasNoData()) {
              switcher.setDisplayedChild(1);

              // The syserr string is the fallback message, replaced only by a non-empty NoData
              // text from the template. The NoData icon is loaded whenever a NoData element
              // exists.
              String value = getString(R.string.syserr);
              if (template != null) {
                NoData nada = template.getNoData();
                if (nada != null) {
                  if (!StringUtils.isEmpty(nada.text)) {
                    value = nada.text;
                  }

                  loadImage(icon, nada.iconId);
                }
              }

              if (value != null) {
                text.setText(value);
              }
            } else {
              switcher.setDisplayedChild(0);
            }
          }

          View header = list.findViewById(R.id.header);
          // The header is removed only once the data has loaded and no filter is active.
          if (adapter.isLoaded() && !filtering && (header != null)) {
            try {
              list.removeHeaderView(header);
            } catch (Throwable th) {}
          }

          View footer = list.findViewById(R.id.footer);
          // An unfiltered list uses "" here, so the more button can only appear when no digits are
          // typed.
          String filter = filtering && (filterText != null) ? filterText.getText().toString() : "";

          if (adapter.isLoaded()) {
            DataReference data;
            // A footer is added only when the list is unfiltered, the adapter reports more rows,
            // and the template's data reference has more-data text; a footer already present is
            // reused. In any other loaded state the footer is removed.
            if (StringUtils.isEmpty(filter) && adapter.hasMore() && (data = template.getData()) != null
                && !StringUtils.isEmpty(data.moreDataText)) {
              if (footer == null) {
                View inflated = getLayoutInflater().inflate(R.layout.button_more, null);

                Button more = (Button) inflated.findViewById(R.id.more);
                more.setText(data.moreDataText);

                list.addFooterView(inflated);
              }
            } else if (footer != null) {
              list.removeFooterView(footer);
            }
          }
        }
      }
    }

    if (list != null) {
      // Restores the item position and pixel offset saved by rememberPosition, or the
      // ListPositionState defaults if nothing has been saved yet.
      list.setSelectionFromTop(listPosition.getPosition(), listPosition.getTop());
    }
  }

  public final void showSaveButton() {
    saveButton.setVisibility(Button.VISIBLE);
  }

  public final void hideSaveButton() {
    saveButton.setVisibility(Button.GONE);
  }

  /**
   * The keypad rows are looked up in onResume, so hideKeypad and showKeypad must not run before
   * onResume has set them.
   */
  private void hideKeypad() {
    row1.setVisibility(View.GONE);
    row2.setVisibility(View.GONE);
    row3.setVisibility(View.GONE);
    row4.setVisibility(View.GONE);

    if(searchBar != null) {
      searchBar.setVisibility(RelativeLayout.GONE);
    }

    // The in-memory flag and the stored preference are changed together, so onClick's overlap test
    // and the next onResume agree.
    keypadHidden = true;   
    saveKeypadState(false);
  }

  private void showKeypad() {
    row1.setVisibility(TableRow.VISIBLE);
    row2.setVisibility(TableRow.VISIBLE);
    row3.setVisibility(TableRow.VISIBLE);
    row4.setVisibility(TableRow.VISIBLE);
    if(searchBar != null) {
      searchBar.setVisibility(RelativeLayout.VISIBLE);
    }

    keypadHidden = false;
    saveKeypadState(true);	
  }

  /** Deletes the last entered digit */
  final void deleteLastDigit() {
    // On an empty field nothing changes and no filter task is queued.
    String number = searchField.getText().toString();
    int length = number.length();

    if (length > 0) {
      searchField.setText(number.substring(0, length - 1));
      filterContacts(searchField.getText().toString());
    }
  }

  /**
   * Empties the field and queues a filter with "", which shows the full list again.
   */
  final void clearSearch() {
    if (searchField != null) {
      if (searchField!=null) {
        // Clear the search field
        searchField.setText("");
      }
    }
    // Clear the contacts list
    filterContacts("");
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Cancel loading dialog
    hideLoading();

    // Restore template state
    if (this.template != null) {
      // Call action
      LinearLayout dialer = (LinearLayout) findViewById(R.id.dialer);
      if (dialer != null) {
        // Each action value falls back to "" when the template lacks the callaction or
        // callhistoryaction element or attribute.
        dialer.setTag(R.string.UIID, template.getValueOr("callaction", "uiid", ""));
        dialer.setOnCreateContextMenuListener(new ItemContextMenuListener(this));
      }

      // History action
      LinearLayout history = (LinearLayout) findViewById(R.id.history);
      if (history != null) {
        // The NAVIGATE type and the uiid and parent tags are what the history branch of onClick
        // submits.
        history.setTag(R.string.TYPE, "NAVIGATE");
        history.setTag(R.string.UIID, template.getValueOr("callhistoryaction", "uiid", ""));
        history.setTag(R.string.PARENT, template.getValueOr("callhistoryaction", "parent", ""));
      }

      // Search bar 
      EditText search = (EditText) findViewById(R.id.contact_search);
      // A long press on the search field clears it, and a tap reshows a hidden keypad.
      SearchTouchHandler searchTouchHandler = new SearchTouchHandler(search, new SearchClearListener(this), new SearchFocusListener(this));
      search.setOnLongClickListener(searchTouchHandler);
      search.setOnTouchListener(searchTouchHandler);

      template.getRightButton();

      // The keypad and save button fields are filled here on every resume, not in onCreate, so
      // code that uses them depends on this having run.
      row1 = (TableRow) findViewById(R.id.k1);
      row2 = (TableRow) findViewById(R.id.k2);
      row3 = (TableRow) findViewById(R.id.k3);
      row4 = (TableRow) findViewById(R.id.k4);
      saveButton = (Button) findViewById(R.id.contact_save);
      zeroKeyLayout = (LinearLayout) findViewById(R.id.D0);
      searchBarLayout = (RelativeLayout) findViewById(R.id.contact_searchbar_view);
      // This long-press listener is replaced a few lines later when ZeroKeyMenuListener is set on
      // the same view.
      zeroKeyLayout.setOnLongClickListener(new KeypadLongPressListener(this));

      saveButton.setText(Html.fromHtml("<b>+</b> Save to Contacts"));
      if (searchBarLayout != null) {
        searchBar=searchBarLayout;
      }
      // Keypad visibility is kept in the private KEYPAD preferences under "state", and defaults to
      // shown on first use.
      SharedPreferences prefs = getSharedPreferences("KEYPAD", Context.MODE_PRIVATE);
      boolean visible = prefs.getBoolean("state", true);
      if (visible) {
        showKeypad();
      } else {
        hideKeypad();
      }
      if (saveButton != null) {
        if (template != null) {
          // Without a savecontactaction element the save button keeps no UIID tag, and the save
          // branch of onClick then submits a null UIID.
          TemplateElement save = template.getElement("savecontactaction");
          if (save != null) {
            saveButton.setTag(R.string.UIID, save.getAttribute("uiid"));
            saveButton.setTag(R.string.PARENT, save.getAttribute("parent"));
          }
        }
      }

      zeroKeyLayout.setOnClickListener(new ZeroKeyClickListener(this));
      zeroKeyLayout.setOnLongClickListener(new ZeroKeyMenuListener(this));

      // The taskbar's right button stays hidden and disabled on this screen.
      Button right = (Button) findViewById(R.id.taskbar_right);
      right.setVisibility(Button.INVISIBLE);
      right.setEnabled(false);
    }  // finish resuming template

    // Each resume starts with an empty number, which also queues a full-list filter.
    clearSearch();

    // The save button starts hidden; the receiver shows it only after a no-match broadcast.
    if ((this.template != null) && (searchField != null) && TextUtils.isEmpty(searchField.getText())) {
      hideSaveButton();
      filterContacts("");
    }
    // Set the position in the list
    if (listView != null) {
      // The same restore as at the end of refreshListState, for when the adapter does not report a
      // change on resume.
      listView.setSelectionFromTop(listPosition.getPosition(), listPosition.getTop());
    }
  }

  @Override
  protected final void refreshView() {
    refreshListState();
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.zone_template_contacts_view;
  }

  @Override
  protected final boolean hasDrawer() {
    return true;
  }

  @Override
  protected final boolean hasMenu() {
    return true;
  }

  @Override
  protected final ZoneActivity getRootActivity() {
    return this;
  }

  @Override
  protected final Form[] getForms() {
    // Converting into a Form array needs every element to be a Form, since the raw list does not
    // check element types at compile time.
    return (Form[]) forms.toArray(new Form[0]);
  }

  /** Appends a digit to the search field, plays its tone and filters the list */
  final void appendDigit(String digit) {
    // The digit is appended to the current text and written back before the tone and the filter,
    // so the filter always sees the full new number.
    String number = searchField.getText().toString();
    number = number + digit;
    searchField.setText(number);

    // Only digits with an entry in digitTones play a 100 ms tone. The digit is appended and filtered
    // either way.
    Integer tone = DtmfTones.digitTones.get(digit);
    if (tone != null) {
      toneGenerator.startTone(tone, 100);
    }
    filterContacts(number);
  }

  /** Resets the contacts filter when one of the given sources is the template's data source */
  @Override
  protected final void onListUpdated(String[] sources) {
    // A source matches only when it equals the template's data record type exactly.
    boolean matched = false;
    if (template != null) {
      DataReference data = template.getData();
      if (data != null) {
        for (String source : sources) {
          if (source.equals(data.recordType)) {
            matched = true;
            break;
          }
        }
        // The filter is reset directly, not through the executor, and the typed text is left as it
        // is.
        if (matched && listView != null) {
          HeaderViewListAdapter wrapped = (HeaderViewListAdapter) listView.getAdapter();
          if (wrapped != null) {
            ContactsAdapter adapter = (ContactsAdapter) wrapped.getWrappedAdapter();
            if (adapter != null) {
              adapter.setFilter("");
            }
          }
        }
      }
    }
  }

  @Override
  protected final void handleAction(String action) {
    // The base handler runs first. Then any non-empty action reloads the NoData icon if the action
    // names it, and makes the list adapter refresh.
    super.handleAction(action);

    if (!StringUtils.isEmpty(action)) {
      if (template != null) {
        NoData nada = template.getNoData();
        if (nada != null) {
          if (action.equals(nada.iconId)) {
            ImageView icon = (ImageView) findViewById(R.id.nada_image);

            loadImage(icon, nada.iconId);
          }
        }

        if (listView != null) {
          HeaderViewListAdapter wrapped = (HeaderViewListAdapter) listView.getAdapter();
          if (wrapped != null) {
            ConversationAdapter adapter = (ConversationAdapter) wrapped.getWrappedAdapter();
            if (adapter != null) {
              adapter.refresh();
            }
          }
        }
      }
    }
  }

  /**
   * Written by FilterTask on the executor thread and read by refreshListState to decide whether to
   * remove the header and offer the more footer.
   */
  private boolean filtering = false;

  /**
   * Does nothing when the list, its wrapper or the wrapped adapter is missing.
   */
  private void filterContacts(String filter) {
    ListView list = (ListView) findViewById(R.id.list);

    if (list != null) {
      HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
      if (adapter != null) {
        FilterAdapter filterAdapter = (FilterAdapter) adapter.getWrappedAdapter();
        if (filterAdapter != null) {  
          // Typing 1 then 2 queues "1" and then "12"; they run in that order, so the last filter
          // typed is applied last.
          executor.submit(new FilterTask(this, filterAdapter, filter));
        }
      }
    }
  }

  /**
   * Climbs from the tapped view to its enclosing list item and saves that item's adapter position
   * and its top offset in pixels.
   */
  private void rememberPosition(View view) {
    View item = view;
    while (item.getId() != R.id.listitem) {
      ViewParent parent = item.getParent();
      // A view outside any list item reaches a non-View parent and returns without saving.
      if (!(parent instanceof View)) { return; }
      item = (View) parent;
    }

    listPosition.save(listView.getPositionForView(item), item.getTop());
  }

  private void saveKeypadState(boolean state) {
    SharedPreferences prefs = getSharedPreferences("KEYPAD", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("state", state);
    // commit writes synchronously, so the value is on disk before this returns.
    editor.commit();
  }

  private void callNumber(String uiid, String number) {
    // The number is saved in cleaned form, while the raw number is what goes to the chooser or the
    // dialog.
    lastDialedNumber = StringUtils.cleanNumber(number);

    PhoneService service = phoneService;
    // Until the service connects, or when it reports not secure, the dialog path is taken.
    boolean fnb = (service != null) && service.isSecure();

    if (fnb) {
      // The chosen number reaches CallChooserCallback, which submits the form under this uiid.
      ContactLookup.chooseNumber(this, number, new CallChooserCallback(this, uiid));
    } else {
      // A mobile call is placed only if the dialog reports one when it is dismissed.
      ContactChooserDialog dialog = new ContactChooserDialog(this);
      dialog.setOnDismissListener(new ActionBarController(this, number));
      dialog.show();
    }
  }

  /** Builds the dialer context menu with one entry per known number */
  static void createNumberMenu(TemplateContactsViewActivity activity, ContextMenu menu, View view,
      ContextMenu.ContextMenuInfo menuInfo) {
    // The activity's own context menu entries come first, and each non-empty known number is added
    // after them as its own item.
    activity.onCreateContextMenu(menu, view, menuInfo);
    for (String number : ContactLookup.getNumbers(activity)) {
      if (!StringUtils.isEmpty(number)) {
        menu.add(number).setOnMenuItemClickListener(new NumberMenuItemClickListener(activity, number));
      }
    }
  }

  /** Places a GSM call and announces it */
  static void placeCall(TemplateContactsViewActivity activity, String number) {
    // ACTION_CALL dials straight away and needs the CALL_PHONE permission. The raw number is
    // dialled, while the broadcast carries the cleaned one.
    activity.startActivity(new Intent().setAction(Intent.ACTION_CALL).setData(Uri.parse("tel:" + number)));
    activity.sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "GSM.OUTGOING")
        .withExtra("value", StringUtils.cleanNumber(number)));
  }

  // the list shows the contacts adapter's state as its rows change
  static final class AdapterObserver extends DataSetObserver {
    /**
     * Each helper below holds a strong reference to the activity that created it.
     */
    private final TemplateContactsViewActivity activity;

    AdapterObserver(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onChanged() {
      // Called on each data change of the contacts adapter, so the switcher, the header, the
      // footer and the scroll follow the list's state.
      activity.refreshListState();
    }
  }

  // a number no contact has may be saved; a call line's latency gives the signal bars
  static final class ContactsReceiver extends BroadcastReceiver {
    private final TemplateContactsViewActivity activity;

    ContactsReceiver(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Any other broadcast that matches one of the filters is ignored.
      BroadcastActions event = BroadcastActions.fromMessage(intent);
      if (event == BroadcastActions.CT_NO_MATCH) {
        activity.showSaveButton();
      } else if (event == BroadcastActions.CT_FOUND_MATCH) {
        activity.hideSaveButton();
      } else if (event == BroadcastActions.PHONE_QUALITY) {
        // A missing latency extra reads as 0, which meets every default threshold and shows 5
        // bars.
        activity.setSignalStrength(intent.getIntExtra("latency", 0));
      }
    }
  }

  // the phone service, once bound, tells whether calls can go over data
  static final class PhoneServiceConnection implements ServiceConnection {
    private final TemplateContactsViewActivity activity;

    PhoneServiceConnection(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a PhoneBinder, or this cast fails.
      activity.phoneService = ((PhoneBinder) binder).getService();
      activity.bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      activity.phoneService = null;
      activity.bound = false;
    }
  }

  // a long press on the dial button offers the numbers last called
  static final class ItemContextMenuListener implements View.OnCreateContextMenuListener {
    private final TemplateContactsViewActivity activity;

    ItemContextMenuListener(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      createNumberMenu(activity, menu, view, menuInfo);
    }
  }

  // a long press on the number clears it
  static final class SearchClearListener implements Runnable {
    private final TemplateContactsViewActivity activity;

    SearchClearListener(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.clearSearch();
    }
  }

  // a tap on the number brings the keypad back
  static final class SearchFocusListener implements Runnable {
    private final TemplateContactsViewActivity activity;

    SearchFocusListener(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      // A tap only reshows the keypad; an already visible keypad is left unchanged.
      if (activity.keypadHidden) {
        activity.showKeypad();
      }
    }
  }

  // a long press on the zero key types a plus
  static class KeypadLongPressListener implements View.OnLongClickListener {
    private final TemplateContactsViewActivity activity;

    KeypadLongPressListener(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
      // Goes through appendDigit, so the plus is filtered the same way as a digit, and it plays a
      // tone only if DtmfTones maps "+".
      activity.appendDigit("+");
      // Returning true consumes the long press, so the zero key's click listener does not also
      // append a 0.
      return true;
    }
  }

  /**
   * Behaves the same as its parent. Setting it in onResume replaces the earlier long-press
   * listener, so a long press still appends one plus.
   */
  static final class ZeroKeyMenuListener extends KeypadLongPressListener {
    ZeroKeyMenuListener(TemplateContactsViewActivity activity) {
      super(activity);
    }
  }

  // the zero key types a zero
  static final class ZeroKeyClickListener implements View.OnClickListener {
    private final TemplateContactsViewActivity activity;

    ZeroKeyClickListener(TemplateContactsViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(View view) {
      activity.appendDigit("0");
    }
  }

  // narrows the contacts to the typed digits, off the screen's thread
  static final class FilterTask implements Runnable {
    private final TemplateContactsViewActivity activity;
    private final FilterAdapter adapter;
    private final String filter;

    FilterTask(TemplateContactsViewActivity activity, FilterAdapter adapter, String filter) {
      this.activity = activity;
      this.adapter = adapter;
      this.filter = filter;
    }

    @Override
    public void run() {
      // An empty filter clears the flag, so refreshListState treats the list as unfiltered.
      activity.filtering = !StringUtils.isEmpty(filter);
      // Runs on the executor thread, after any earlier queued filter has finished.
      adapter.setFilter(filter);
    }
  }

  // the number chosen is called over data: the call action is submitted with the contact's numbers
  static final class CallChooserCallback implements ContactLookup.Callback {
    private final TemplateContactsViewActivity activity;
    private final String uiid;

    CallChooserCallback(TemplateContactsViewActivity activity, String uiid) {
      this.activity = activity;
      this.uiid = uiid;
    }

    @Override
    public void onNumberChosen(String number) {
      // The chosen number becomes the submitted value, together with whatever forms onClick
      // collected before the call.
      activity.submitForm(uiid, number);
    }
  }

  // a number picked from the dial button's menu is dialled
  static final class NumberMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    private final TemplateContactsViewActivity activity;
    private final String number;

    NumberMenuItemClickListener(TemplateContactsViewActivity activity, String number) {
      this.activity = activity;
      this.number = number;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      // Filling the field first makes the dialer's click take its non-empty branch and call this
      // number.
      activity.searchField.setText(number);
      // Calling performClick runs onClick's dialer branch, so the call path, forms and haptics
      // match a real tap.
      activity.findViewById(R.id.dialer).performClick();
      return true;
    }
  }

  // the call that can't go over data is made as a mobile call when the dialog's answer chose one
  static final class ActionBarController implements DialogInterface.OnDismissListener {
    private final TemplateContactsViewActivity activity;
    private final String number;

    ActionBarController(TemplateContactsViewActivity activity, String number) {
      this.activity = activity;
      this.number = number;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // The dismissed dialog is always the ContactChooserDialog created in callNumber, so this
      // cast holds.
      if (((ContactChooserDialog) dialog).isMobileCall()) {
        placeCall(activity, number);
      }
    }
  }
}
