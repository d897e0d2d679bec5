/*
 * Drives the app's message and dialer screens through Robolectric and checks the requests the
 * host's server receives. Each test starts the app host on the data folder, navigates by uiid to a
 * screen, works its views, then checks the request fragments received and the activities opened
 * next. Setup adds a contacts provider with two numbers. It also binds PhoneService so the app's
 * bind reaches this test's instance. phoneUntil is the only place the service's queued start
 * commands are run, so any test that needs the service to act must poll through it.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import fnb.adapter.ConversationAdapter;
import stubs.contacts.StandInContactsProvider;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateContactsViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateResultsViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateSMSComposeActivity;
import za.co.selvevo.connect.ghana.gui.widget.controls.MessageDialog;
import za.co.selvevo.connect.ghana.voip.PhoneService;

/**
 * Messages and contacts from the app's start against the stand-in server (stubs/data), the
 * stand-in contacts provider holding two contacts and PhoneService: compose, the conversation, the
 * contacts screen with its keypad and calls, and the dial handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    /**
     * The first contact's mobile number. It holds no "83" and no "9", so keys 8 then 3 filter to
     * the other contact only, and key 9 matches neither contact.
     */
    private static final String FRIEND = "0821234567";

    private AppHost host;
    /**
     * Kept as a controller so stop can destroy the same instance that phoneUntil feeds commands
     * to.
     */
    private ServiceController<PhoneService> phone;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries through the
        // content resolver reach this provider.
        StandInContactsProvider contacts = Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        // Two contacts with different names and numbers let a partial name or number match exactly
        // one of them, which pick relies on.
        contacts.addPhone("T. Friend", FRIEND, Phone.TYPE_MOBILE);
        contacts.addPhone("A. Other", "0831112222", Phone.TYPE_WORK);
        phone = Robolectric.buildService(PhoneService.class).create();
        // The service must be created first, because the shadow hands its onBind binder to any
        // bindService call for this component instead of starting another instance.
        shadowOf(host.zone).setComponentNameAndServiceForBindService(new ComponentName(host.zone, PhoneService.class), phone.get().onBind(null));
    }

    @After
    public void stop() throws Exception {
        host.close();
        phone.destroy();
    }

    /**
     * Launches the app, so call it once per test; the first activity the host reports is the
     * screen navigated from.
     */
    private ZoneActivity open(String uiid) throws Exception {
        host.launch();
        return open(host.next(), uiid);
    }

    private ZoneActivity open(Activity from, String uiid) throws Exception {
        ((ZoneActivity) from).onClick("", "NAVIGATE", uiid, "start");
        return (ZoneActivity) host.next();
    }

    /**
     * Waits for the condition while handing the commands the app sends PhoneService to it.
     */
    private void phoneUntil(BooleanSupplier condition) throws InterruptedException {
        // The shadow only records startService intents. Each poll drains them into onStartCommand
        // in arrival order, and the loop stops when none are left. Without this the service would
        // never act on the app's commands, and the condition is checked only after the drain.
        AppHost.waitFor(() -> {
            for (Intent intent; (intent = shadowOf(host.zone).getNextStartedService()) != null; ) {
                phone.get().onStartCommand(intent, 0, 1);
            }
            return condition.getAsBoolean();
        });
    }

    /**
     * The list carries header or footer views, so its adapter is a HeaderViewListAdapter and rows
     * are counted on the wrapped adapter. The wait is for exactly count rows, so rows(x, 3) blocks
     * until a third row arrives and fails on a timeout past it.
     */
    private static ConversationAdapter rows(ZoneActivity screen, int count) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.list);
        AppHost.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == count);
        return (ConversationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Compose and conversation both use editText1 for the message. On a conversation each call
     * also drives the typing presence requests.
     */
    private static void type(ZoneActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.editText1)).setText(text);
    }

    /**
     * Picks the one contact the recipient field suggests for the text.
     */
    private static void pick(ZoneActivity compose, String text) throws Exception {
        AutoCompleteTextView to = (AutoCompleteTextView) compose.findViewById(R.id.sms_contact_add);
        to.setText(text);
        // Waits for exactly one suggestion, so the text must match a single contact, as "frie" and
        // "0831" do here.
        AppHost.waitFor(() -> to.getAdapter().getCount() == 1);
        // The drop-down is never shown, so a fresh ListView with the same adapter stands in as the
        // parent. The click listener is then called directly for position 0.
        ListView suggestions = new ListView(compose);
        suggestions.setAdapter(to.getAdapter());
        to.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // A successful pick empties the field and moves the contact into a bubble.
        assertEquals("", to.getText().toString());
    }

    @Test
    public void composeSendsTheMessageToThePickedContactsAsFormsAndMediaOpensItsTemplate() throws Exception {
        ZoneActivity compose = open("ui.compose");
        assertTrue(compose instanceof TemplateSMSComposeActivity);
        pick(compose, "frie");
        // The first bubble in the contact list shows the picked contact's name, not its number.
        TextView bubble = (TextView) ((ViewGroup) compose.findViewById(R.id.sms_contact_list)).getChildAt(0);
        assertEquals("T. Friend", bubble.getText());

        type(compose, "Hi & bye");
        compose.findViewById(R.id.send).performClick();
        // Each fragment must appear in one received request. The message travels URL-encoded, so
        // "Hi & bye" becomes "Hi+%26+bye", and the contact is a form whose key is the number and
        // whose value is the name.
        host.received("type=\"ui.sms.sent\"", "<parent id=\"me\"", "<form key=\"" + FRIEND + "\" value=\"T. Friend\"",
                "<form key=\"message\" value=\"Hi+%26+bye\"");

        // Media submits the same typed message under parent "new" and opens the results template.
        compose.findViewById(R.id.media).performClick();
        assertTrue(host.next() instanceof TemplateResultsViewActivity);
        host.received("type=\"ui.sms.media\"", "<parent id=\"new\"", "<form key=\"message\" value=\"Hi+%26+bye\"");
    }

    @Test
    public void composeSendsNothingWithoutARecipientOrAMessageAndShowsTheServersErrorInItsDialog() throws Exception {
        ZoneActivity compose = open("ui.compose");
        View send = compose.findViewById(R.id.send);
        type(compose, "Hello");
        // Send is enabled only with both a recipient and a message. "Hello" alone leaves it off,
        // picking a contact turns it on, and clearing the text turns it off again.
        assertFalse(send.isEnabled());
        pick(compose, "0831");
        assertTrue(send.isEnabled());
        type(compose, "");
        assertFalse(send.isEnabled());
        // The check at the end confirms that no sent request went out for this click.
        send.performClick();

        // the add button with no recipient typed submits the add action, which the server refuses
        compose.findViewById(R.id.add).performClick();
        host.received("type=\"ui.sms.add\"", "<form key=\"0831112222\" value=\"A. Other\"");
        // The server's refusal text appears in the MessageDialog's content view.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertEquals("System currently unavailable", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText());
        assertFalse(host.server.received.stream().anyMatch(request -> request.contains("ui.sms.sent")));
    }

    @Test
    public void aConversationListsLoadsEarlierAndSendsAMessageThatIsShown() throws Exception {
        ZoneActivity conversation = open("ui.conversation");
        // The first page of the conversation holds two rows, fetched with a messages.get for
        // conv1.
        rows(conversation, 2);
        host.received("type=\"fester.messages.get\"", "tag=\"message\"", "<parent id=\"conv1\"");
        TextView earlier = (TextView) conversation.findViewById(R.id.loadmore);
        // The load-earlier control is waited on until shown with its label before being clicked.
        AppHost.waitFor(() -> earlier.isShown() && "Load earlier".equals(earlier.getText().toString()));
        earlier.performClick();
        host.received("<moredata type=\"message\" parent=\"conv1\" key=\"earlier\"");
        // Only the earlier message's presence is checked, not its position.
        assertTrue(rows(conversation, 3).getPosition("m0") >= 0);

        type(conversation, "Fine thanks");
        conversation.findViewById(R.id.send).performClick();
        host.received("type=\"fester.messages.send\"", "tag=\"IGNORE ME\"", "<parent id=\"conv1\"", "<form key=\"message\" value=\"Fine+thanks\"");
        // The sent message is appended as the last of four rows, at position 3, and the input is
        // cleared.
        assertEquals(3, rows(conversation, 4).getPosition("m3"));
        assertEquals("", ((EditText) conversation.findViewById(R.id.editText1)).getText().toString());
    }

    @Test
    public void typingIsSentTheOtherSidesPresenceShownAndARecipientsBubbleOpensTheContact() throws Exception {
        ZoneActivity conversation = open("ui.conversation");
        // Non-empty text sends "typing" presence and empty text sends "stoptyping".
        type(conversation, "Hel");
        host.received("type=\"fester.presence.status.update\"", "<parent id=\"conv1\"", "<form key=\"presence\" value=\"typing\"");
        AppHost.waitFor(() -> "typing...".equals(String.valueOf(conversation.getSupportActionBar().getSubtitle())));
        type(conversation, "");
        host.received("type=\"fester.presence.status.update\"", "<form key=\"presence\" value=\"stoptyping\"");

        ((ViewGroup) conversation.findViewById(R.id.sms_contact_list)).getChildAt(0).performClick();
        assertTrue(host.next() instanceof TemplateResultsViewActivity);
        // Tapping a recipient bubble opens the contact template with parent "nr." plus the number,
        // and the number's label is "mobile".
        host.received("type=\"ui.sms.contact\"", "<parent id=\"nr." + FRIEND + "\"", "<number label=\"mobile\" number=\"" + FRIEND + "\"");
    }

    /**
     * The dial handler's screen: the app opened by a tel: intent.
     */
    private TemplateContactsViewActivity dial(String data) throws Exception {
        // The dial handler finishes at once and starts the app's welcome screen with the dialer
        // uiid as its extra. The dialer screen comes up only after startCm.
        Activity handler = host.show(new Intent(Intent.ACTION_DIAL, Uri.parse(data)).setClass(host.zone, DialerActivity.class));
        assertTrue(handler.isFinishing());
        Activity welcome = host.next();
        assertEquals("ui.android.phone.dialer", welcome.getIntent().getStringExtra("uiid"));
        host.startCm();
        return (TemplateContactsViewActivity) host.next();
    }

    @Test
    public void aTelIntentOpensTheAppOnTheDialerWithTheNumber() throws Exception {
        // "%20" decodes to spaces, so the parent sent is the number with its spaces removed.
        dial("tel:082%20123%204567");
        host.received("type=\"fester.ui.get\"", "<key id=\"ui.android.phone.dialer\"", "<parent id=\"" + FRIEND + "\"");
        host.show(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B27%2082%20123%204567")).setClass(host.zone, DialerActivity.class));
        // "+27 82 123 4567" keeps its plus and loses its spaces, giving "+27821234567". Here the
        // handler's started activity is read from the shadow, not through the host.
        assertEquals("+27821234567", shadowOf(host.zone).getNextStartedActivity().getStringExtra("parent"));
    }

    @Test
    public void theKeypadFiltersTheContactsPlaysItsTonesAndOffersToSaveAnUnknownNumber() throws Exception {
        TemplateContactsViewActivity dialer = dial("tel:" + FRIEND);
        rows(dialer, 2);
        View save = dialer.findViewById(R.id.contact_save);
        // Keys 8 then 3 leave one row, because only 0831112222 contains "83".
        dialer.findViewById(R.id.D8).performClick();
        dialer.findViewById(R.id.D3).performClick();
        assertEquals("0831112222", ((TextView) rows(dialer, 1).getView(0, null, null).findViewById(R.id.right)).getText());
        // Hash appends "#", so "83#" matches no contact and the save button appears.
        dialer.findViewById(R.id.hash).performClick();
        rows(dialer, 0);
        AppHost.waitFor(() -> save.getVisibility() == View.VISIBLE);
        assertEquals("83#", ((TextView) dialer.findViewById(R.id.contact_search)).getText().toString());
        // Each key plays its DTMF tone, and hash plays TONE_DTMF_P.
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_P),
                ShadowToneGenerator.getPlayedTones().stream().map(tone -> tone.type()).collect(Collectors.toList()));

        // A long press on the search field clears it, which brings both rows back and hides save.
        dialer.findViewById(R.id.contact_search).performLongClick();
        rows(dialer, 2);
        AppHost.waitFor(() -> save.getVisibility() == View.GONE);
    }

    @Test
    public void theKeypadButtonHidesAndShowsTheKeypadWithItsNumberBar() throws Exception {
        TemplateContactsViewActivity dialer = dial("tel:" + FRIEND);
        View bar = dialer.findViewById(R.id.contact_searchbar_view);
        // The first click hides both the keys and the number bar, and the second click shows the
        // bar again.
        dialer.findViewById(R.id.keypad).performClick();
        assertEquals(View.GONE, dialer.findViewById(R.id.k1).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        dialer.findViewById(R.id.keypad).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void saveToContactsAndCallHistorySubmitTheirTemplates() throws Exception {
        TemplateContactsViewActivity dialer = dial("tel:" + FRIEND);
        // "9" matches neither contact, so save appears, and saving submits the typed digits as the
        // parent.
        dialer.findViewById(R.id.D9).performClick();
        View save = dialer.findViewById(R.id.contact_save);
        AppHost.waitFor(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        host.received("type=\"ui.contact.new\"", "<parent id=\"9\"");
        dialer.findViewById(R.id.history).performClick();
        host.received("type=\"ui.callhistory\"", "<parent id=\"calls\"");
    }

    @Test
    public void withoutACallOverDataAContactOrTheTypedNumberIsCalledAsAMobileCall() throws Exception {
        TemplateContactsViewActivity dialer = dial("tel:" + FRIEND);
        // PhoneService is not secure here, so tapping a row asks through an alert how to call.
        rows(dialer, 2).getView(0, null, null).performClick();
        mobileCall(FRIEND);

        // Key 5 then the dialer button calls the typed digits rather than a contact.
        dialer.findViewById(R.id.D5).performClick();
        dialer.findViewById(R.id.dialer).performClick();
        mobileCall("5");
    }

    private void mobileCall(String number) throws Exception {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button chooses the mobile call. It starts ACTION_CALL on tel:number and
        // reports a GSM.OUTGOING event carrying the number.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the polling lambda store the started intent, since lambdas can
        // only capture effectively final locals.
        Intent[] call = new Intent[1];
        AppHost.waitFor(() -> (call[0] = shadowOf(host.zone).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:" + number, call[0].getDataString());
        host.received("<event type=\"GSM.OUTGOING\"", number);
    }

    @Test
    public void withACallOverDataTheContactIsCalledThroughTheVoipCall() throws Exception {
        ZoneActivity calls = open("ui.calls");
        // Waits, while feeding the service its commands, until PhoneService reports secure; only
        // then are contact calls made over data.
        phoneUntil(() -> phone.get().isSecure());
        // The dialer is opened from the calls screen, so its parent is "calls".
        calls.onClick("", "NAVIGATE", "ui.android.phone.dialer", "calls");
        TemplateContactsViewActivity dialer = (TemplateContactsViewActivity) host.next();
        // With the service secure, a row tap submits contact.call with the number labelled
        // "Mobile" and opens the push call screen.
        rows(dialer, 2).getView(0, null, null).performClick();
        host.received("type=\"ui.contact.call\"", "<parent id=\"" + FRIEND + "\"", "<number label=\"Mobile\" number=\"" + FRIEND + "\"");
        assertTrue(host.next() instanceof PushCallViewActivity);
        // The outgoing VOIP event reaches the server only once PhoneService runs the app's queued
        // commands.
        phoneUntil(() -> host.server.received.stream().anyMatch(sent -> sent.contains("VOIP.OUTGOING") && sent.contains(FRIEND)));
    }
}
