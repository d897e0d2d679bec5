/*
 * Drives the app's list templates under Robolectric on a fresh AppHost per test. A screen is
 * opened by a NAVIGATE click on the start screen or on another screen, and the next activity
 * host.next() gives is taken as the result. The rows live in a ConversationAdapter wrapped by the
 * ListView's HeaderViewListAdapter: rows waits until it has loaded an exact count, and row builds
 * a row's view from it to read or click. received waits for a request holding all the given texts.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fnb.adapter.ConversationAdapter;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateContactOptionsActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateListViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateListViewWithParentActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateLogoResultsViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateOptionsViewPlainActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateOptionsViewWithParentActivity;

/**
 * The list screens from the app's start against the stand-in server answering from stubs/data:
 * rows, more, search, no data, the parent headers, the options lists, checked rows, geofences.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost(new File("stubs/data"));
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    /**
     * The template's screen, opened from the start screen.
     */
    private ZoneActivity open(String uiid, String parent) throws Exception {
        host.launch();
        return open(host.next(), uiid, parent);
    }

    private ZoneActivity open(Activity from, String uiid, String parent) throws Exception {
        ((ZoneActivity) from).onClick("", "NAVIGATE", uiid, parent);
        return (ZoneActivity) host.next();
    }

    private static ListView list(ZoneActivity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private static ConversationAdapter adapter(ZoneActivity screen) {
        // The list's own adapter wraps the rows with its headers and footers, such as the more
        // footer; the wrapped adapter holds only the rows, so positions here exclude headers.
        return (ConversationAdapter) ((HeaderViewListAdapter) list(screen).getAdapter()).getWrappedAdapter();
    }

    private static ConversationAdapter rows(ZoneActivity screen, int count) throws Exception {
        // Waits until loading has finished and the count is exactly the one given; a list holding
        // more rows never satisfies it.
        AppHost.waitFor(() -> adapter(screen).isLoaded() && adapter(screen).getCount() == count);
        return adapter(screen);
    }

    private static View row(ZoneActivity screen, int position) {
        // Each call builds a new view with no view to reuse, so a click goes to a fresh row view
        // with the adapter's handlers.
        return adapter(screen).getView(position, null, list(screen));
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    /**
     * Waits for a request the server received that holds all the texts.
     */
    private void received(String... texts) throws Exception {
        // A request matches only if it holds every text, in any order; waitFor polls until one
        // does.
        AppHost.waitFor(() -> host.server.received.stream().anyMatch(request -> {
            for (String text : texts) {
                if (!request.contains(text)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void aListShowsItsRowsWithTheirIconsAndARowOpensItsTemplate() throws Exception {
        ZoneActivity accounts = open("ui.accounts", "start");
        rows(accounts, 2);
        // The accounts list is fetched with a fester.accounts.get request tagged account.
        received("type=\"fester.accounts.get\"", "tag=\"account\"");
        assertEquals("Cheque account", text(row(accounts, 0), R.id.left));
        assertEquals("1500.00", text(row(accounts, 0), R.id.right));
        // Icons arrive later than the rows, so the test waits until the row's image is the very
        // bitmap (==) the icon handler holds for "logo".
        AppHost.waitFor(() -> ((ImageView) row(accounts, 1).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) row(accounts, 1).findViewById(R.id.icon)).getDrawable()).getBitmap()
                == host.zone.getIconHandler().getBitmap("logo", host.zone));

        row(accounts, 0).performClick();
        ZoneActivity account = (ZoneActivity) host.next();
        assertTrue(account instanceof TemplateListViewWithParentActivity);
        // The clicked row's key, 62000000001, goes as the parent of the ui.account request.
        received("<key id=\"ui.account\"", "<parent id=\"62000000001\"");

        // back, then the second row: its own template, while ui.account is cached for the first row
        account.onBackPressed();
        // Back brings the accounts list up again as the next activity.
        ZoneActivity again = (ZoneActivity) host.next();
        rows(again, 2);
        row(again, 1).performClick();
        ZoneActivity savings = (ZoneActivity) host.next();
        assertEquals("Savings account", text(savings.findViewById(R.id.header), R.id.titleField));
        // the list it replaced kept its own template and released its rows
        assertEquals("ui.accounts", again.template.id);
        assertEquals(0, adapter(again).getCount());
    }

    @Test
    public void moreLoadsTheNextPageAndTheSearchBoxFiltersTheRows() throws Exception {
        ZoneActivity accounts = open("ui.accounts", "start");
        // Waits for the adapter to report more rows before the more footer is read.
        AppHost.waitFor(() -> adapter(accounts).hasMore());
        HeaderViewListAdapter shown = (HeaderViewListAdapter) list(accounts).getAdapter();
        // The more footer is the last item of the wrapping adapter, after all the rows.
        TextView more = (TextView) shown.getView(shown.getCount() - 1, null, list(accounts)).findViewById(R.id.more);
        assertEquals("More", more.getText());
        more.performClick();
        // More asks for the next page with the key the first page gave, here page2.
        received("<moredata type=\"account\" parent=\"\" key=\"page2\"");
        // The third row arrives with the new page; getPosition finds it by its key.
        assertEquals("Credit card", text(row(accounts, rows(accounts, 3).getPosition("62000000003")), R.id.left));

        // The options menu is built into a MenuBuilder by hand so the search view can be reached.
        MenuBuilder menu = new MenuBuilder(accounts);
        accounts.onCreateOptionsMenu(menu);
        ((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))).setQuery("SAV", false);
        assertEquals(1, adapter(accounts).getCount());
        assertEquals("Savings account", text(row(accounts, 0), R.id.left));
    }

    @Test
    public void aListWithNoDataShowsTheNoDataView() throws Exception {
        ZoneActivity payees = open("ui.payees", "start");
        ViewAnimator switcher = (ViewAnimator) payees.findViewById(R.id.switcher);
        // Child 1 of the switcher is the no-data view, shown when the list gets no rows.
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals("No payees yet", text(switcher, R.id.nada_message));
    }

    @Test
    public void aListWithParentShowsTheParentsHeaderInEachLayoutThenItsRows() throws Exception {
        ZoneActivity accounts = open("ui.accounts", "start");
        rows(accounts, 2);
        // The chevron, not the row, opens the parent list here.
        row(accounts, 0).findViewById(R.id.chevron).performClick();
        ZoneActivity account = (ZoneActivity) host.next();
        // the list comes back with the row that was first on screen at the top
        assertEquals(list(accounts).getFirstVisiblePosition(), host.zone.getTemplateHandler().getListPosition(accounts.template.id).getPosition());
        View header = account.findViewById(R.id.header);
        assertEquals("Cheque account", text(header, R.id.titleField));
        assertEquals("Balance", text(header, R.id.header_toplabel));
        assertEquals("1500.00", text(header, R.id.header_topfield));
        assertEquals("Available", text(header, R.id.header_bottomlabel));
        assertEquals("1400.00", text(header, R.id.header_bottomfield));
        assertEquals("Rent", text(row(account, rows(account, 2).getPosition("t2")), R.id.left));

        // Each parent layout is checked in turn: share account, then the two share layouts, each
        // opened from the screen before.
        ZoneActivity shareAccount = open(account, "ui.shareaccount", "SA1");
        header = shareAccount.findViewById(R.id.header);
        assertEquals("Share account | SA1", text(header, R.id.titleField));
        assertEquals("Value", text(header, R.id.topLabelField));
        assertEquals("R500", text(header, R.id.middleTopField));
        assertEquals("+1.5%", text(header, R.id.bottomField));
        // A positive change such as "+1.5%" is shown in green.
        assertEquals(Color.parseColor("#0c910c"), ((TextView) header.findViewById(R.id.bottomField)).getCurrentTextColor());
        assertEquals("FirstRand", text(row(shareAccount, rows(shareAccount, 1).getPosition("FSR")), R.id.left));

        for (String uiid : new String[] {"ui.share", "ui.bjmshare"}) {
            ZoneActivity share = open(shareAccount, uiid, "FSR");
            header = share.findViewById(R.id.header);
            assertEquals("FirstRand", text(header, R.id.titleField));
            assertEquals("JSE", text(header, R.id.bottomTitleField));
            assertEquals("-1.20", text(header, R.id.bottomField));
            // A negative change such as "-1.20" is red with the down arrow icon for both layouts;
            // only ui.bjmshare also colours its middle top field green.
            assertEquals(Color.parseColor("#fe1414"), ((TextView) header.findViewById(R.id.bottomField)).getCurrentTextColor());
            assertEquals(R.drawable.shares_movement_down, shadowOf(((ImageView) header.findViewById(R.id.changeIcon)).getDrawable()).getCreatedFromResId());
            assertEquals("ui.bjmshare".equals(uiid), Color.parseColor("#0c910c") == ((TextView) header.findViewById(R.id.middleTopField)).getCurrentTextColor());
            rows(share, 1);
            shareAccount = share;
        }
    }

    @Test
    public void optionsListsOpenTheChosenOptionsTemplate() throws Exception {
        host.launch();
        Activity screen = host.next();
        // Each entry gives the template, its parent, the screen class expected and the parent the
        // about request must carry.
        Object[][] lists = {
            {"ui.options", "start", TemplateOptionsViewPlainActivity.class, "about"},
            {"ui.accountoptions", "62000000001", TemplateOptionsViewWithParentActivity.class, "info"},
            {"ui.contactoptions", "c1", TemplateContactOptionsActivity.class, "c1"}};
        for (Object[] list : lists) {
            ZoneActivity options = open(screen, (String) list[0], (String) list[1]);
            assertEquals(list[2], options.getClass());
            rows(options, 1);
            row(options, 0).performClick();
            // The about screen becomes the screen the next options list is opened from.
            screen = host.next();
            assertTrue(screen instanceof TemplateLogoResultsViewActivity);
            received("<key id=\"ui.about\"", "<parent id=\"" + list[3] + "\"");
        }
    }

    @Test
    public void checkedRowsGiveTheirFormsToTheSubmit() throws Exception {
        ZoneActivity bills = open("ui.beneficiaries", "start");
        rows(bills, 2);
        assertTrue(bills instanceof TemplateListViewActivity);
        View check = row(bills, 1).findViewById(R.id.check);
        // This list shows a check box on its rows, so rows can be chosen for the submit.
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();

        bills.findViewById(R.id.taskbar_right).performClick();
        // The checked row sends its form as true under its own key.
        received("type=\"fester.payment.submit\"", "<key id=\"ui.beneficiaries\"", "<form key=\"b2\" value=\"true\"");
        // Checked after the submit arrived: the unchecked row sends no form at all.
        assertTrue(host.server.received.stream().noneMatch(request -> request.contains("<form key=\"b1\"")));
    }

    @Test
    public void theGeofenceListShowsTheStoredGeofences() throws Exception {
        ZoneActivity geofences = open("ui.geofences", "start");
        rows(geofences, 1);
        // The stored geofence's name is shown on the left and its number on the right.
        assertEquals("branch-12", text(row(geofences, 0), R.id.left));
        assertEquals("150", text(row(geofences, 0), R.id.right));
    }
}
