/*
 * Shows a list screen built from a template. onCreate picks a ConversationAdapter for the
 * template's data type and surrounds it with header views: a blank spacer, an optional
 * load-earlier button, an optional list button and an optional HTML header. It may also add an
 * HTML footer, and it registers a DataChangeObserver so that each adapter change runs
 * refreshListState. refreshListState picks the switcher child (list, no-data view or progress),
 * adds or removes the "more" footer, and restores the saved scroll position once. Click handlers
 * write positions into scrollState before navigating or sending the next-page request through
 * LoadMoreTask. Most methods reach the adapter by unwrapping the HeaderViewListAdapter that the
 * ListView builds around it once headers exist.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.List;

import fnb.adapter.AdapterFactory;
import fnb.adapter.ConversationAdapter;
import fnb.adapter.DefaultAdapterFactory;
import fnb.adapter.FormSource;
import fnb.adapter.GeofenceListAdapter;
import fnb.cache.ImageCache;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.cache.elements.MoreData;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.util.ListPositionState;
import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.NoData;
import za.co.selvevo.connect.ghana.gui.widget.webview.WebView;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

/**
 * List Template Activity
 *
 */
public class TemplateListViewActivity extends ZoneActivity implements FormSource {

    @SuppressWarnings("unused")
    private static final String TAG = TemplateListViewActivity.class.getSimpleName();
    /**
     * Only read in onCreate, so it adds the load-earlier header only if it is already true when
     * onCreate runs.
     */
    protected boolean showLoadEarlier;
    /**
     * Assigned only in onCreate when a template exists, and null otherwise, which is why most
     * methods check it before use.
     */
    protected ListView listView;
    protected View listButtonView;
    protected View loadEarlierView;
    /**
     * Set by the constructor and returned by getLayoutId; the default constructor uses
     * zone_template_list_view.
     */
    protected int layoutId;
    /**
     * Returned by hasMenu. It stays false until onCreate reads the template's search/enabled
     * value, which must be the exact string "true".
     */
    protected boolean searchEnabled = false;
    /**
     * While non-empty, refreshListState removes the "more" footer and does not add it back.
     */
    protected String searchText;
    protected AdapterFactory adapterFactory;
    /**
     * This default instance is kept only when there is no template, because onCreate replaces it
     * with the template handler's instance.
     */
    protected ListPositionState scrollState = new ListPositionState();
    /**
     * Makes the posted scroll in refreshListState happen at most once; onResume also sets it when
     * it has already jumped to the saved position.
     */
    protected boolean scrollRestored = false;

    public TemplateListViewActivity() {
        this(R.layout.zone_template_list_view);
    }

    public TemplateListViewActivity(int theLayoutId) {
        this(theLayoutId, new DefaultAdapterFactory());
    }

    /**
     * searchEnabled is forced false here, so the menu depends only on what onCreate later reads
     * from the template.
     */
    public TemplateListViewActivity(int theLayoutId, AdapterFactory theAdapterFactory) {
        layoutId = theLayoutId;
        adapterFactory = theAdapterFactory;
        searchEnabled = false;
    }

    @Override
    protected final int getLayoutId() {
        return layoutId;
    }

    @Override
    protected final boolean hasDrawer() {
        return true;
    }

    /**
     * Before onCreate has read the template, this is false, so no search menu is requested.
     */
    @Override
    protected boolean hasMenu() {
        return searchEnabled;
    }

    @Override
    protected final ZoneActivity getRootActivity() {
        return this;
    }

    /**
     * Sets the top margin of the list view depending on the adapter.
     *
     * @param adapter the adapter
     */
    @Override
    public final void updateListMargin(ConversationAdapter adapter) {
        // 18 dp is converted to pixels for the current screen; at a density of 2.0 that gives a 36
        // px top margin. Left, right and bottom margins are kept as they are.
        if (!adapter.hidesTopMargin()) {
            int topMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    18,
                    getResources().getDisplayMetrics());

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin);
            listView.setLayoutParams(params);
        } else {
            // When the adapter hides the top margin, only the top is set to zero and the other
            // margins are kept.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            listView.setLayoutParams(params);
        }
    }

    @Override
    protected void onListUpdated(String[] theTags) {
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    baseAdapter.applyFilters(theTags);
                }
            }
        }
    }

    /**
     * Walks up the parents of the clicked view to the enclosing listitem row, so that a click on a
     * nested view such as a chevron still records its row. It returns without saving if no
     * ancestor has that id. The saved position is a ListView position, so it counts the header
     * rows, and the offset is the row's top in pixels.
     */
    protected final void rememberItemPosition(View theView) {
        View mainView = theView;
        while (mainView.getId() != R.id.listitem) {
            mainView = (View) mainView.getParent();
            if (mainView == null) return;
        }
        scrollState.save(listView.getPositionForView(mainView), mainView.getTop());
    }

    @Override
    protected void handleAction(String theResourceId) {
        super.handleAction(theResourceId);
        if (!StringUtils.isEmpty(theResourceId) && template != null) {
            FNBZone application = (FNBZone) getApplication();
            ImageCache imageCache = application.getIconHandler();
            NoData noData = template.getNoData();
            if (noData != null && theResourceId.equals(noData.iconId)) {
                ImageView nadaImage = (ImageView) findViewById(R.id.nada_image);
                loadImage(nadaImage, noData.iconId);
            }
            // An icon id of "" can never match here, because empty resource ids are filtered out
            // above.
            String listButtonIcon = template.getValueOr("listbutton", "iconid", "");
            if (theResourceId.equals(listButtonIcon)) {
                ImageView listButtonIconField = (ImageView) findViewById(R.id.newicon);
                if (listButtonIconField != null) {
                    // getBitmap can return null; in that case the icon keeps whatever drawable it
                    // already shows.
                    Bitmap bmp = imageCache.getBitmap(listButtonIcon, this);
                    if (bmp != null) listButtonIconField.setImageBitmap(bmp);
                }
            }
            // Let the adapter refresh the list.
            if (listView != null) {
                HeaderViewListAdapter hla = (HeaderViewListAdapter) listView.getAdapter();
                if (hla != null) {
                    ConversationAdapter adapter = (ConversationAdapter) hla.getWrappedAdapter();
                    if (adapter != null) {
                        adapter.refresh();
                    }
                }
            }
        }
    }

    /**
     * Keeps the text for the footer rule, records it as the search query in scrollState, and hands
     * it to the adapter for filtering. SearchQueryListener calls it on every change and every
     * submit.
     */
    protected final void setSearchText(String theSearchText) {
        searchText = theSearchText;
        scrollState.setSearchQuery(theSearchText);
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    baseAdapter.setSearchText(theSearchText);
                }
            }
        }
    }

    /**
     * Refreshes the state of the list from the state of the adapter.
     */
    protected void refreshListState() {
        // hideSwitcher makes the switcher invisible, so every refresh makes it visible again
        // before choosing a child.
        ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
        if (switcher != null) {
            switcher.setVisibility(View.VISIBLE);
        }
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    // Display the switcher child matching the state of the adapter.
                    if (baseAdapter.isLoaded() || baseAdapter.hasFailed()) {
                        boolean showButton = false;
                        if (template != null) {
                            Template.TemplateElement listButton = template.getElement("listbutton");
                            showButton = isListButtonValid(listButton);
                        }
                        if (template != null && !showButton) {
                            NoData noData = template.getNoData();
                            if (noData != null) {
                                if (baseAdapter.isLoaded() || baseAdapter.hasFailed()) {
                                    // Use switcher 1 and set text and image for the "no data" view
                                    ImageView noDataImage = (ImageView) switcher.findViewById(R.id.nada_image);
                                    TextView nodataText = (TextView) switcher.findViewById(R.id.nada_message);
                                    // The no-data message and image are set only when noData.text
                                    // is non-empty. Otherwise child 1 is shown with whatever
                                    // contents it already had.
                                    if (baseAdapter.hasNoData()) {
                                        switcher.setDisplayedChild(1);
                                        if (!StringUtils.isEmpty(noData.text)) {
                                            String message = noData.text;
                                            if (message != null) {
                                                nodataText.setText(message);
                                            }
                                            loadImage(noDataImage, noData.iconId);
                                        }
                                    } else {
                                        // The adapter has rows, so the list child is shown again,
                                        // but only if another child is currently displayed.
                                        if (switcher.getDisplayedChild() != 0) {
                                            switcher.setDisplayedChild(0);
                                        }
                                    }
                                }
                            } else {
                                switcher.setDisplayedChild(0);
                            }
                        } else {
                            switcher.setDisplayedChild(0);
                        }

                        // Add/remove the footer to reflect the "more data" status
                        View footer = listView.findViewById(R.id.footer);
                        // This footer logic only runs once the adapter has loaded (or with a list
                        // button). While the list's request is out, the footer is left as it is.
                        if (baseAdapter.isLoaded() || showButton) {
                            DataReference reference;
                            // The "more" footer needs three things: no active search, more data in
                            // the adapter, and a non-empty moreDataText on the list reference. This
                            // is the same label loadMore requires.
                            if (StringUtils.isEmpty(searchText) && baseAdapter.hasMore()
                                    && (reference = template.getData()) != null
                                    && !StringUtils.isEmpty(reference.moreDataText)) {
                                // The footer is found by its id, and the null check stops repeated
                                // refreshes from adding a second "more" footer. The button label
                                // uses the same moreDataText that loadMore requires.
                                if (footer == null) {
                                    LayoutInflater inflater = getLayoutInflater();
                                    footer = inflater.inflate(R.layout.button_more, null);
                                    Button moreButton = (Button) footer.findViewById(R.id.more);
                                    moreButton.setText(reference.moreDataText);
                                    listView.addFooterView(footer);
                                }
                            } else if (footer != null) {
                                // Once search text is entered or the adapter has no more data, the
                                // footer goes. A later refresh with an empty search and more data
                                // can add it back.
                                listView.removeFooterView(footer);
                            }
                        }
                    } else {
                        // Child 2 (progress) is used while the adapter has neither loaded nor failed.
                        switcher.setDisplayedChild(2);
                    }

                    // The position is restored once, on the first refresh that finds the adapter
                    // loaded. It is posted so that setSelection runs after the list has laid out
                    // the new rows. The position is a ListView index that includes header rows.
                    if (baseAdapter.isLoaded() && !scrollRestored) {
                        int position = scrollState.getPosition();
                        scrollRestored = true;
                        listView.post(new ScrollToPositionRunnable(this, position));
                    }
                }
            }
        }
    }

    @Override
    public Form[] getForms() {
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    List<Form> forms = baseAdapter.getSelectedForms();
                    if (forms != null) return forms.toArray(new Form[0]);
                }
            }
        }
        return new Form[0];
    }

    /**
     * Action listener for the checkbox
     *
     * @param theView the checkbox
     */
    public void onCheck(View theView) {
        if (theView instanceof CheckBox) {
            CheckBox checker = (CheckBox) theView;
            // The row is stored in the checkbox's ENTITY tag, and the checked state is written as
            // the string "true" or "false" in its "checked" field.
            DataRecord row = (DataRecord) checker.getTag(R.string.ENTITY);
            if (row != null) row.setValue("checked", checker.isChecked() ? "true" : "false");
        }
    }

    @Override
    public void onClick(View theView) {
        // Looked up only among theView's descendants, and used only in the chevroncontainer case,
        // where the UIID and ID come from the chevron inside the container.
        View chevronView = theView.findViewById(R.id.chevron);
        switch (theView.getId()) {
            case R.id.chevron:
                rememberItemPosition(theView);
                scrollState.setSearchQuery("");
                // getChildAt(0) is the first visible row, and its top is the offset; for example,
                // first visible position 4 with a top of -20 means that row is scrolled 20 px off
                // the top.
                scrollState.save(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
                navigate((String) theView.getTag(R.string.ID),
                        (String) theView.getTag(R.string.TYPE),
                        (String) theView.getTag(R.string.UIID),
                        (String) theView.getTag(R.string.ID));
                return;
            case R.id.chevroncontainer:
                rememberItemPosition(theView);
                scrollState.setSearchQuery("");
                scrollState.save(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
                navigate((String) theView.getTag(R.string.ID),
                        (String) theView.getTag(R.string.TYPE),
                        (String) chevronView.getTag(R.string.UIID),
                        (String) chevronView.getTag(R.string.ID));
                return;
            case R.id.listitem:
                rememberItemPosition(theView);
                scrollState.setSearchQuery("");
                navigate((String) theView.getTag(R.string.ID),
                        (String) theView.getTag(R.string.TYPE),
                        (String) theView.getTag(R.string.UIID),
                        (String) theView.getTag(R.string.ID));
                return;
            case R.id.more:
                scrollState.save(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
                loadMore();
                break;
            case R.id.listbutton:
                scrollState.save(listView.getFirstVisiblePosition(), listView.getChildAt(0).getTop());
                // The list button passes its PARENT tag as the last argument, where the row cases
                // pass ID twice.
                navigate((String) theView.getTag(R.string.ID),
                        (String) theView.getTag(R.string.TYPE),
                        (String) theView.getTag(R.string.UIID),
                        (String) theView.getTag(R.string.PARENT));
                break;
            // The taskbar buttons only clear the saved search query, then fall through to
            // super.onClick.
            case R.id.taskbar_left:
            case R.id.taskbar_right:
                scrollState.setSearchQuery("");
                break;
        }
        super.onClick(theView);
    }

    /* *************************************************
     * Lifecycle methods
     */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All list setup depends on the template. Without one, listView stays null and the methods
        // that check it do nothing.
        if (template != null) {
            LayoutInflater inflater = getLayoutInflater();

            // Pick the adapter for the template's data type.
            ConversationAdapter conversationAdapter;
            // The "_geofence" data type gets a GeofenceListAdapter directly. Every other type goes
            // through adapterFactory.
            if ("_geofence".equals(template.getValueOr("data", "type", ""))) {
                conversationAdapter = new GeofenceListAdapter(this, template);
            } else {
                conversationAdapter = adapterFactory.create(this, template);
            }
            // The adapter gets this activity as its FormSource, which supplies getForms.
            conversationAdapter.setFormSource(this);
            listView = (ListView) findViewById(R.id.list);
            FNBZone application = (FNBZone) getApplication();
            // Replaces the default ListPositionState with the one the template handler keeps for this
            // template id.
            scrollState = application.getTemplateHandler().getListPosition(template.id);

            searchEnabled = "true".equals(template.getValueOr("search", "enabled", "false"));

            // The blank header is always added, so the ListView wraps the adapter in the
            // HeaderViewListAdapter that the casts throughout this class expect. It is added
            // before setAdapter, which older Android versions require for header views.
            listView.addHeaderView(new View(this));
            // Transparent cache colour hint.
            listView.setCacheColorHint(Color.TRANSPARENT);

            // "Load earlier" button on top
            if (showLoadEarlier) {
                loadEarlierView = getLayoutInflater().inflate(R.layout.button_loadearlier, null);
                listView.addHeaderView(loadEarlierView);
            }

            // List button header
            Template.TemplateElement listButton = template.getElement("listbutton");
            // The same isListButtonValid test is used by refreshListState, so whenever this header
            // exists the list child stays shown instead of the no-data view.
            if (listButton != null && isListButtonValid(listButton)) {
                listButtonView = inflater.inflate(R.layout.control_listbutton, null);
                FNBZone appContainer = (FNBZone) getApplicationContext();
                ImageCache imageCache = appContainer.getIconHandler();
                ImageView theIcon = (ImageView) listButtonView.findViewById(R.id.newicon);
                TextView theButton = (TextView) listButtonView.findViewById(R.id.newbutton);
                // The icon may not be cached yet. In that case the default drawable is shown, and
                // handleAction sets the bitmap once the resource arrives.
                Bitmap icon = imageCache.getBitmap(listButton.getAttribute("iconid"), this);

                // Set its label
                theButton.setText(listButton.getAttribute("text"));

                // Set its icon
                if (icon == null) {
                    theIcon.setImageResource(R.drawable.list_default_icon);
                } else {
                    theIcon.setImageBitmap(icon);
                }

                // These tags carry the button's target uiid and parent for navigation.
                listButtonView.setTag(R.string.UIID, listButton.getAttribute("uiid"));
                listButtonView.setTag(R.string.PARENT, listButton.getAttribute("parent"));
                listView.addHeaderView(listButtonView);
            }
            listView.setAdapter(conversationAdapter);
            // Registered after setAdapter, so that each dataset change notification from the
            // adapter runs refreshListState.
            conversationAdapter.registerDataSetObserver(new DataChangeObserver(this));

            // Optional header and footer sections
            String listHeader = template.getValueOr("listheader", "text", "");
            // The HTML header is added only when the template's listheader/text is non-empty, and
            // it follows any list button header.
            if (!StringUtils.isEmpty(listHeader)) {
                View header = LayoutInflater.from(this).inflate(R.layout.list_header, null);
                WebView webView = (WebView) header.findViewById(R.id.webview);
                // A transparent background lets the list show through the
                // HTML header.
                webView.setBackgroundColor(Color.TRANSPARENT);
                WebViewUtils.loadContent(webView, listHeader);
                listView.addHeaderView(header);
            }

            String listFooter = template.getValueOr("listfooter", "text", "");
            // The HTML footer is added in the same way from listfooter/text. Unlike the "more"
            // footer, it is never removed.
            if (!StringUtils.isEmpty(listFooter)) {
                View footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
                WebView webView = (WebView) footer.findViewById(R.id.webview);
                webView.setBackgroundColor(Color.TRANSPARENT);
                WebViewUtils.loadContent(webView, listFooter);
                listView.addFooterView(footer);
            }
        }
	}

	/* *************************************************
				Menus
	 * *************************************************/

    /**
     * Creates the menu.
     *
     * @param theMenu
     *            the menu
     * @return a boolean value indicating the status of the menu creation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        // The menu is cleared first, so that recreating it does not duplicate items. The search
        // item's action view is then wired to setSearchText.
        theMenu.clear();
        getMenuInflater().inflate(R.menu.zone_menu, theMenu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(theMenu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        return super.onCreateOptionsMenu(theMenu);
    }

	@Override
	protected void onDestroy() {
        // The adapter is released after super.onDestroy. It is reached through the header wrapper
        // like everywhere else.
        super.onDestroy();
        if (listView != null) {
            // The list wraps the adapter for its header views.
            ListAdapter adapter = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            if (adapter != null && adapter instanceof ConversationAdapter) {
                ConversationAdapter cba = (ConversationAdapter) adapter;
                cba.release();
            }
        }
	}

	@Override
	protected void onResume() {
		// The adapter is resumed first. If it is already loaded, the list jumps straight to the
		// saved position and scrollRestored is set, so refreshListState will not scroll again. If
		// it is not loaded, the first loaded refresh performs the restore instead, provided it has
		// not happened yet.
		super.onResume();

        // Restore the listview position
        int position = scrollState.getPosition();
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    baseAdapter.resume();
                }
            }
        }
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    if (baseAdapter.isLoaded()) {
                        scrollRestored = true;
                        listView.setSelection(position);
                    }
                }
            }
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            if (headerAdapter != null) {
                ConversationAdapter baseAdapter = (ConversationAdapter) headerAdapter.getWrappedAdapter();
                if (baseAdapter != null) {
                    baseAdapter.pause();
                }
            }
        }
    }

    @Override
    protected void hideSwitcher() {
        super.hideSwitcher();
        ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
        if (switcher != null) {
            switcher.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected final void refreshView() {
        refreshListState();
    }

    /**
     * Valid when uiid and parent are both non-empty and at least one of text or iconid is
     * non-empty. For example, uiid "a", parent "b", text "" and iconid "x" is valid, while an
     * empty parent is not.
     */
    private static boolean isListButtonValid(Template.TemplateElement listButton) {
        return listButton != null && !StringUtils.isEmpty(listButton.getAttribute("uiid")) && !StringUtils.isEmpty(listButton.getAttribute("parent")) && (!StringUtils.isEmpty(listButton.getAttribute("text")) || !StringUtils.isEmpty(listButton.getAttribute("iconid")));
    }

	/* *************************************************
	            UTILITIES
     * *************************************************
     */

    protected final void loadMore() {
        // Loads nothing unless the template has a data reference with a non-empty moreDataText. It
        // then starts a LoadMoreTask with the reference's record type, request type and parent.
        if (template != null) {
            DataReference reference = template.getData();
            if (reference != null) {
                // Nothing is loaded without a moreDataText, which matches the rule for showing the
                // "more" footer.
                if (!StringUtils.isEmpty(reference.moreDataText)) {
                    new LoadMoreTask(this, reference.recordType, reference.requestType, reference.parent).execute();
                }
            }
        }
    }

    // sends the list's request for its next page, with the moredata the server last sent for it
    static final class LoadMoreTask extends AsyncTask<Void, Void, Void> {
        private final FNBZone zone;
        private final String type;
        private final String requestType;
        private final String parent;
        private final MoreData moreData;

        /**
         * moreData is taken from the adapter here, on the calling thread, so doInBackground only
         * sends. This requires listView to be set and wrapped.
         */
        LoadMoreTask(TemplateListViewActivity activity, String type, String requestType, String parent) {
            this.zone = (FNBZone) activity.getApplication();
            this.type = type;
            this.requestType = requestType;
            this.parent = parent;
            this.moreData = ((ConversationAdapter) ((HeaderViewListAdapter) activity.listView.getAdapter()).getWrappedAdapter()).takeMoreData();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread and returns nothing. The parent string is wrapped in a
            // Parent for the request.
            zone.sendRequestWithData(type, requestType, new Parent(parent), moreData);
            return null;
        }
    }

    // shows the row at the position once the list has laid its rows out
    static final class ScrollToPositionRunnable implements Runnable {
        private final TemplateListViewActivity activity;
        private final int position;

        ScrollToPositionRunnable(TemplateListViewActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void run() {
            // Runs on the UI thread through listView.post, after the rows added by the latest load
            // are laid out.
            activity.listView.setSelection(position);
        }
    }

    // the list shows the adapter's state whenever its rows change
    static final class DataChangeObserver extends DataSetObserver {
        private final TemplateListViewActivity activity;

        DataChangeObserver(TemplateListViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onChanged() {
            // Every adapter change re-evaluates the switcher child, the "more" footer and the
            // one-time scroll restore.
            activity.refreshListState();
        }
    }

    // the search box's text is the list's search text
    static final class SearchQueryListener implements SearchView.OnQueryTextListener {
        private final TemplateListViewActivity activity;

        SearchQueryListener(TemplateListViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Both change and submit go to setSearchText, so filtering follows each keystroke.
            // Returning true marks the event as handled.
            activity.setSearchText(text);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            activity.setSearchText(text);
            return true;
        }
    }
}
