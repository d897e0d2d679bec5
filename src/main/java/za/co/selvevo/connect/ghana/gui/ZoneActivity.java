/*
 * Base screen for the app's template-driven screens. onCreate picks a frame with or without a
 * navigation drawer, inflates the subclass layout into it, looks the screen's template up in the
 * template cache by the "id" extra, and registers one receiver for connection, UI, data, image,
 * phone and other events. onDestroy unregisters every receiver it recorded. Each onResume resets
 * the title and drawer and hands the template to the navigator. Clicks carry their action in view
 * tags and are routed to navigation, form submission, refresh or exit; a template the cache lacks
 * is requested and shown when the receiver hears UIM_UPDATED. Static flags shared by all screens
 * track the two-press back exit, the one error page that may be open and the one active message
 * dialog.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import fnb.cache.ImageCache;
import fnb.cache.TemplateCache;
import fnb.navigation.TemplateNavigator;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.templates.ActionBarController;
import za.co.selvevo.connect.ghana.gui.templates.PopupTemplateDialog;
import za.co.selvevo.connect.ghana.gui.templates.TemplateIntents;
import za.co.selvevo.connect.ghana.gui.widget.controls.MessageDialog;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.DialogFactory;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.FetchMode;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Subclasses supply the layout, whether a drawer and a menu are wanted, and the root activity
 * whose hasMenu decides the options menu.
 */
public abstract class ZoneActivity extends ActionBarActivity {
	private static final String TAG = ZoneActivity.class.getSimpleName();
	/**
	 * The same mode is passed to DialogFactory.show and DialogFactory.dismiss, so hideLoading
	 * closes the dialog that showLoading opened.
	 */
	protected static final FetchMode fetchMode = FetchMode.FETCH;
	/**
	 * Static, so it is shared by every screen: showErrorPage opens an error page only while this
	 * is false, and onActivityResult clears it when request 1001 returns.
	 */
	protected static AtomicBoolean errorPageShowing = new AtomicBoolean(false);
	/**
	 * Tab id and time of the last tab click, used by onClick to tell a deliberate re-click from a
	 * quick repeat.
	 */
	protected String lastTabId = null;
	protected long lastTabClickTime = 0;

	/**
	 * Static, so a back press on one screen still counts on the next; posted runnables clear
	 * exitPending after 2 seconds and backPressPending after 3.
	 */
	static boolean exitPending;
	static boolean backPressPending;
	protected int layoutId;

	/**
	 * The one receiver is registered once per action in onCreate but the HashSet holds it only
	 * once, and onDestroy unregisters from this set.
	 */
	private Set receivers;
	/**
	 * Lets showLoading open the loading dialog only once until hideLoading resets it.
	 */
	private AtomicBoolean loadingShown;

	private BroadcastReceiver receiver;
	public Template template;
	/**
	 * Given the template cache in onCreate, before refreshScreen first uses it from onResume.
	 */
	private final TemplateNavigator templateNavigator;

	public ZoneActivity() {
		this.layoutId = 0;
		this.receivers = new HashSet();
		this.loadingShown = new AtomicBoolean(false);
		this.receiver = new SearchFocusListener(this);
		this.templateNavigator = new TemplateNavigator();

	}

	/**
	 * With a template and force false, a template whose showView is false is dropped. A popup
	 * template opens as a dialog over this screen. Otherwise TemplateIntents builds the target
	 * intent; if it returns null nothing happens. Call, video and external-application templates
	 * start their activity and keep this screen. A template that is not yet allowed and fails
	 * validate is first initialised by TemplateCheckTask, which calls back with isAllowed true.
	 * Any other template starts its screen and finishes this one, so the new screen replaces it.
	 */
	private synchronized void showTemplate(final Template template, final boolean isAllowed, final boolean force) {

		if (template != null) {
			// Only navigateToTemplate passes force false; showTemplateOrCheck passes true, so it
			// never reaches this check.
			if (!force && !template.showView) {
				return;

			}

			if ("ui.templates.popup.view".equals(template.templateName)) {
				this.hideLoading();

				final PopupTemplateDialog popupTemplateDialog = new PopupTemplateDialog(this, template, new WebTouchListener(this), new HtmlWebViewClient(this));
				popupTemplateDialog.show();
				return;
			}
		}

		final Intent intent = TemplateIntents.create(this, template);
		final TemplateCache templateCache = ((FNBZone) this.getApplication()).getTemplateHandler();
		if (intent != null) {
			this.hideSwitcher();
			// The new screen's onCreate reads this id to fetch the same template from the cache.
			intent.putExtra("id", templateCache.getTemplateId(template));
			if (template != null) {
				if ("ui.templates.call.view".equals(template.templateName)) {
					this.hideLoading();
					this.startActivity(intent.putExtra("command", "dial"));
					return;
				}
				if ("ui.templates.external.application.view".equals(template.templateName)) {
					this.hideLoading();
					this.startActivity(intent);
					return;
				}
				if ("ui.templates.video.view".equals(template.templateName)) {
					this.hideLoading();
					this.startActivity(intent.putExtra("command", "dial"));
					return;
				}
				// TemplateCheckTask calls back with isAllowed true, so validate is skipped on the
				// second pass and the task cannot start again for the same template.
				if (!isAllowed && !template.validate(this)) {
					new TemplateCheckTask(this, template, (byte) 0).execute(new Void[0]);
					return;
				}
			}
			this.hideLoading();
			this.startActivity(intent);
			// Finishing here runs the overridden finish, so the old screen fades out as the new
			// one fades in.
			this.finish();
		}
	}

	/**
	 * getAndSet takes the dialog out in one step, so two callers never both dismiss it; any
	 * failure while dismissing is ignored.
	 */
	static void dismissActiveDialog() {
		try {
			final MessageDialog messageDialog = (MessageDialog) activeDialog.getAndSet(null);
			if (messageDialog != null) {
				messageDialog.dismiss();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Run by ImageCompressTask 2 seconds after the first back press, ending the window in which a
	 * second press exits.
	 */
	static boolean clearExitPending() {
		exitPending = false;
		return false;
	}

	/**
	 * Run by ResetBackPressRunnable 3 seconds after a back press that navigated back.
	 */
	static boolean clearBackPressPending() {
		backPressPending = false;
		return false;
	}

	/**
	 * The receiver leaves the set only when unregisterReceiver did not throw.
	 */
	public final synchronized void unregisterReceiverSafely(final BroadcastReceiver receiver) {
		try {
			this.unregisterReceiver(receiver);
			this.receivers.remove(receiver);
		} catch (Throwable t) {
		}
	}

	/**
	 * The receiver enters the set only when registerReceiver did not throw, so onDestroy
	 * unregisters only receivers that were registered.
	 */
	public final synchronized void registerReceiverWithFilter(final BroadcastReceiver receiver, final BroadcastActions broadcastActions) {
		try {
			this.registerReceiver(receiver, new Event.Filter(broadcastActions));
			this.receivers.add(receiver);
		} catch (Throwable t) {
		}
	}

	/**
	 * Shuts the application down and then finishes only this screen.
	 */
	protected final void exitApp() {
		((FNBZone) this.getApplicationContext()).shutdown();
		this.finish();
	}

	protected final void closeActivity() {
		this.finish();
	}

	/**
	 * Every finish, including those from closeActivity and exitApp, fades the screen out.
	 */
	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}


	protected abstract int getLayoutId();

	protected abstract boolean hasDrawer();

	protected abstract boolean hasMenu();

	protected abstract ZoneActivity getRootActivity();

	protected void onCustomize() {
	}

	/**
	 * A null view or id, or an id of only whitespace (the pattern also matches the empty string),
	 * leaves the view as it is; an id the icon handler has no bitmap for shows the no-data
	 * placeholder.
	 */
	protected final void loadImage(final ImageView imageView, final String iconId) {
		if (imageView == null || iconId == null) {
			return;
		}
		if (iconId.matches("\\s*")) {
			return;
		}
		final Bitmap icon = ((FNBZone) this.getApplication()).getIconHandler().getBitmap(iconId, this);
		if (icon != null) {
			imageView.setImageBitmap(icon);
			return;
		}
		imageView.setImageResource(R.drawable.ui_list_view_no_data);
	}

	/**
	 * Tells listeners, through NM_FOREGROUND with the class name, that this screen is in front;
	 * onPause sends the matching NM_BACKGROUND. A screen without a template closes itself.
	 * Otherwise the title is taken from the template's title text, or the title string if it has
	 * none, resolved through the data handler, and the drawer is set up before the navigator gets
	 * the template.
	 */
	protected void refreshScreen() {
		this.getApplication();
		this.getClass();
		FNBZone.noOp();

		final Intent event = new Event(BroadcastActions.NM_FOREGROUND).withExtra("clazz", this.getClass().getName());
		sendBroadcast(event);
		if (this.template == null) {
			this.finish();
		} else {

			final String title = template.getValueOr("title", "text", getString(R.string.title));

			final ActionBar bar = getSupportActionBar();
			bar.setTitle((((FNBZone) getApplication()).getDataHandler().resolve(title)));
			bar.setIcon(R.drawable.logo);


			dispatchTemplate(this.template);
			this.setupDrawer(template);

			// The application's ping latency is passed to the navigator as the request code.
			dispatchTemplateForResult(this.template, ((FNBZone) this.getApplication()).getPingLatency());
			final Location location = ((FNBZone) this.getApplication()).getLocation();
			dispatchTemplateWithLocation(this.template, location);


		}

	}

	public void dispatchTemplate(Template template) {

		templateNavigator.dispatch(this, template);
	}


	protected final void dispatchTemplateForResult(Template template, int requestCode) {


		this.templateNavigator.dispatchForResult(this, template, requestCode);

	}

	protected final void dispatchTemplateWithLocation(Template template, final Location location) {

		this.templateNavigator.dispatchWithLocation(this, template, location);

	}


	/**
	 * force is true, so the showView flag is ignored; with isAuthenticated false the template must
	 * pass validate or be initialised first.
	 */
	protected final synchronized void showTemplateOrCheck(final Template template, final boolean isAuthenticated) {
		this.showTemplate(template, isAuthenticated, true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// 1001 is the request code showErrorPage uses, so the error page's return lets the
			// next error open a page again.
			case 1001:
				errorPageShowing.set(false);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	public void onPermissionsGranted(String[] permissions) {

	}

	/**
	 * Called by the receiver on UIM_UPDATED once a requested template has arrived. It does nothing
	 * when the cache lacks the uiid or the uiid/parent pair; force false means a template with
	 * showView off is not shown.
	 */
	protected final void navigateToTemplate(final String uiid, final String parent) {
		final TemplateCache templateCache = ((FNBZone) this.getApplication()).getTemplateHandler();
		if (templateCache.hasUi(uiid)) {
			final Template found = templateCache.getTemplate(uiid, parent);
			if (found != null) {
				this.showTemplate(found, false, false);
			}
		}
	}

	/**
	 * When the left taskbar button has no type, the first press sets exitPending, shows the toast
	 * and clears the flag 2 seconds later; a second press within those 2 seconds exits. When the
	 * button is tagged NAVIGATE, a press acts as that button, and a press within the next 3
	 * seconds starts the exit prompt. Example: press at 0 ms shows the toast, press at 1500 ms
	 * exits, press at 2500 ms only shows the toast again.
	 */
	@Override
	public void onBackPressed() {
		final Button taskBarLeft = (Button) findViewById(R.id.taskbar_left);

		if (taskBarLeft.getTag(R.string.TYPE) == null) {
			backPressPending = true;
		}

		if (backPressPending && !exitPending) {
			exitPending = true;
			backPressPending = false;
			Toast.makeText(this, "Please press back again to exit", Toast.LENGTH_SHORT).show();

			final Handler handler = new Handler();
			handler.postDelayed(new ImageCompressTask(this), 2000);
		} else if (exitPending) {
			exitApp();
			super.onBackPressed();


		} else {
			if (taskBarLeft != null) {
				if ("NAVIGATE".equals(taskBarLeft.getTag(R.string.TYPE))) {
					onClick(taskBarLeft);
				}
			}

			backPressPending = true;

			Handler handler = new Handler();
			handler.postDelayed(new ResetBackPressRunnable(this), 3000);
		}
	}

	/**
	 * Clickable views carry their action in four tags: ID, TYPE, UIID and PARENT; a missing tag is
	 * passed on as null.
	 */
	public void onClick(final View view) {
		this.onClick((String) view.getTag(R.string.ID), (String) view.getTag(R.string.TYPE), (String) view.getTag(R.string.UIID), (String) view.getTag(R.string.PARENT));
	}

	protected void onRefresh() {
	}

	// records of these types arrived from the server (DM_UPDATED)
	protected void onListUpdated(String[] types) {
	}

	// records of these types under these parents arrived; by default only the types are handed on
	protected void onListUpdated(String[] types, String[] parents) {
		onListUpdated(types);
	}

	/**
	 * Example: current tab A, last tab click on B. Clicking A is ignored but recorded; clicking A
	 * again 1500 ms later passes the time test and reopens it, while clicking it again 500 ms
	 * after that is ignored and records the time anew, so quick taps keep pushing the window back.
	 * Clicking a tab other than the current one always navigates.
	 */
	public void onClick(String clickId, String clickType, String clickUiid, String clickParent) {
		final FNBZone app = (FNBZone) this.getApplication();
		if ("TAB".equals(clickType)) {
			// a tab is reopened only when it is not the current one, or when it is clicked again after more than a second
			if (app.getTemplateHandler().getCurrentTab() != null && (app.getTemplateHandler().getCurrentTab().equals(clickId) && !(!StringUtils.isEmpty(clickId) && clickId.equals(this.lastTabId) && System.currentTimeMillis() - this.lastTabClickTime > 1000L))) {
				this.lastTabId = clickId;
				this.lastTabClickTime = System.currentTimeMillis();
				return;
			}
			this.navigate(clickId, clickType, clickUiid, clickParent);
			this.lastTabId = clickId;
			this.lastTabClickTime = System.currentTimeMillis();
			return;
		} else {
			// NAVIGATE and OPTION both navigate; SUBMIT submits the form named by the uiid; a type
			// matching none of these does nothing.
			if ("NAVIGATE".equals(clickType)) {
				this.navigate(clickId, clickType, clickUiid, clickParent);
				return;
			}
			if ("SUBMIT".equals(clickType)) {
				this.submitForm(clickUiid, clickParent);
				return;
			}
			if ("OPTION".equals(clickType)) {
				this.navigate(clickId, clickType, clickUiid, clickParent);
				return;
			}
			if ("REFRESH".equals(clickType)) {
				this.onRefresh();
				return;
			}
			if ("CLOSE_APP".equals(clickType)) {
				this.exitApp();
			}
		}

	}

	protected Form[] getForms() {
		return new Form[0];
	}

	protected Form[] getFormsOrNull() {
		return null;
	}

	/**
	 * The toggle is told of the change only while the drawer is in use.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.drawerEnabled) {
			this.drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Order matters: hasDrawer and getLayoutId are read first because they choose the frame and
	 * the content, and the content is added to the frame's content_container, so both frames need
	 * that view. The template is read from the "id" extra set by showTemplate or showErrorPage.
	 * With no tabs in the cache the drawer is turned off after the frame was chosen, so
	 * setupDrawer later locks it closed. While the show_drawer preference is unset or true, the
	 * drawer opens once 200 ms after creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle("");
		}
		ActionBarController.getInstance().attach(this);


		this.drawerEnabled = this.hasDrawer();
		this.layoutId = this.getLayoutId();


		// get ui
		if (this.drawerEnabled) {
			setContentView(R.layout.main_content_navigation_drawer);
		} else {
			this.setContentView(R.layout.main_content_no_drawer);
		}

		// inflate the required layout
		final View content = LayoutInflater.from(this).inflate(layoutId, null);
		((RelativeLayout) findViewById(R.id.content_container)).addView(content);

		final Window window = getWindow();
		final WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
		attributes.copyFrom(getWindow().getAttributes());
		// The window is switched to 32-bit RGBA and ignores presses from the user's cheek.
		attributes.format = PixelFormat.RGBA_8888;
		attributes.flags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
		window.setAttributes(attributes);

		final Intent intent = this.getIntent();
		if (intent != null) {
			this.template = ((FNBZone) this.getApplication()).getTemplateHandler().getTemplateById(Long.valueOf(intent.getExtras().getLong("id")));
		}

		final TemplateCache templateCache = ((FNBZone) this.getApplication()).getTemplateHandler();
		this.templateNavigator.init(templateCache);

		if (templateCache.getTabs().size() <= 0) {
			drawerEnabled = false;
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.drawerToggle = new ZeroKeyClickListener(this, this, this.drawerLayout);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if ((sharedPreferences.getBoolean("show_drawer", true))) {
			if (this.drawerLayout != null && this.drawerEnabled) {
				this.drawerLayout.postDelayed(new OpenDrawerRunnable(this, sharedPreferences), 200L);
			}
		}

		// The same receiver is registered once for each action; SearchFocusListener tells them
		// apart by the action it receives.
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.CM_ONLINE);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.CM_ERROR);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.CM_DISCONNECTED);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.UIM_UPDATED);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.UIM_TABS);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.DM_UPDATED);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.DM_ERROR);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.IMAGES_UPDATED);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.MEDIA_UPDATED);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.PHONE_INCOMING);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.PHONE_QUALITY);
		this.registerReceiverWithFilter(this.receiver, BroadcastActions.LOCATION_UPDATED);
	}

	/**
	 * Dialogs requested by id are built by DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogFactory.createDialog(this, id);
	}

	/**
	 * On a root activity without a menu, items already in the menu are cleared; the exit menu is
	 * inflated in both cases.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (!this.getRootActivity().hasMenu()) {
			menu.clear();
		}
		this.getMenuInflater().inflate(R.menu.zone_menu_exit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The set is copied first because unregisterReceiverSafely removes from it, and removing while
	 * iterating the set itself would throw ConcurrentModificationException.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		final ArrayList<BroadcastReceiver> registered = new ArrayList<BroadcastReceiver>(receivers);

		for (final BroadcastReceiver receiver : registered) {
			this.unregisterReceiverSafely(receiver);
		}
		ImageCache.release(this);

	}

	/**
	 * Search and exit are handled here without consuming the event, so the drawer toggle still
	 * gets the item, for example the home button, before the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_search:
				final ActionBar bar = getSupportActionBar();
				if (bar != null) {
					bar.setLogo(R.drawable.logo);
				}
				break;
			case R.id.exit:
				this.exitApp();
				break;
			default:
				break;
		}
		if (this.drawerEnabled && this.drawerToggle.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		final Intent event = new Event(BroadcastActions.NM_BACKGROUND).withExtra("clazz", this.getClass().getName());
		this.sendBroadcast(event);
	}

	// drawer

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerEnabled) {
			drawerToggle.syncState();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// A failure while restoring saved state is ignored rather than ending the screen.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (final Throwable t) {
		}
	}

	/**
	 * Runs on every resume, not just the first, so the title, drawer and template dispatch are
	 * redone each time before the subclass refreshView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshScreen();
		refreshView();
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	/**
	 * An empty number, or one the data handler resolves to empty, places no call. The resolved
	 * number goes to the IncomingCall screen through a PendingIntent with no history, so that
	 * screen keeps no back-stack entry; a failed send is ignored.
	 */
	protected final void placeCall(final String number) {
		if (!StringUtils.isEmpty(number)) {
			final String resolved = ((FNBZone) this.getApplication()).getDataHandler().resolveNumber(number);
			if (!StringUtils.isEmpty(resolved)) {
				final Intent intent = new Intent(this, IncomingCall.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).putExtra("number", resolved);
				try {
					getApplication();
					FNBZone.noOp();
					PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Every started screen fades in; startActivityForResult does the same.
	 */
	@Override
	public void startActivity(final Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * compareAndSet opens the dialog only on the first call until hideLoading runs.
	 */
	public void showLoading() {
		if (this.loadingShown.compareAndSet(false, true)) {
			DialogFactory.show(this, ZoneActivity.fetchMode);
		}
	}

	/**
	 * Resets the flag and dismisses whether or not the dialog was shown, so the receiver can call
	 * it on every event.
	 */
	public final void hideLoading() {
		this.loadingShown.set(false);
		DialogFactory.dismiss(this, ZoneActivity.fetchMode);
	}

	/**
	 * Set in onCreate from hasDrawer and turned off when the cache holds no tabs; the toggle is
	 * consulted only while it is true.
	 */
	protected boolean drawerEnabled;
	private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
	DrawerLayout drawerLayout;

	/**
	 * Receives the id from IMAGES_UPDATED.
	 */
	protected void handleAction(String action) {
		templateNavigator.handleAction(this, action);
	}

	/*
	 * the screen's hooks: its content is hidden as another template's screen opens, and shown again
	 * as the screen resumes
	 */
	protected void hideSwitcher() {
	}

	protected void refreshView() {
	}

	/**
	 * An empty uiid submits nothing; the submission runs as an AsyncTask.
	 */
	public void submitForm(final String uiId, final String parent) {
		if (!StringUtils.isEmpty(uiId)) {
			new za.co.selvevo.connect.ghana.gui.SubmitFormTask(this, uiId, parent, (byte) 0).execute(new Void[0]);
		}
	}


	/**
	 * A tab click resets the position stored for that tab to (0,0). Without both a uiid and a
	 * parent nothing is shown. A cached template is shown at once and must pass validate;
	 * otherwise it is requested from the server and the receiver shows it when UIM_UPDATED
	 * arrives.
	 */
	protected final void navigate(String id, String type, String uiId, String templateParent) {
		final TemplateCache templateCache = ((FNBZone) this.getApplication()).getTemplateHandler();
		if ("TAB".equals(type)) {
			templateCache.setPosition(id, new Point(0, 0));
		}
		if (!StringUtils.isEmpty(uiId) && !StringUtils.isEmpty(templateParent)) {

			if (templateCache.hasUi(uiId)) {
				final Template cached = templateCache.getTemplate(uiId, templateParent);
				if (cached != null) {
					showTemplateOrCheck(cached, false);
					return;
				}
			}
			(new ScrollToPositionRunnable(this, uiId, templateParent, (byte) 0)).execute(new Void[0]);
		}

	}

	/**
	 * Records the template's tabsOn in the cache on every refresh. The drawer works only when it
	 * is enabled and the template has tabs on; otherwise it is locked closed, and the null check
	 * covers the frame without a drawer.
	 */
	protected final void setupDrawer(Template ui) {
		final TemplateCache templateCache = ((FNBZone) this.getApplication()).getTemplateHandler();
		templateCache.setTabsOn(ui.tabsOn);
		if (drawerEnabled && ui.tabsOn) {
			drawerLayout.setDrawerListener(drawerToggle);
			final ActionBar supportActionBar = getSupportActionBar();
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			templateNavigator.attachDrawer(this);
		} else {
			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}
	}

	/**
	 * A disabled button turns light gray; an enabled one takes its colours from the gray text
	 * selector.
	 */
	public final void setTaskbarRightEnabled(final boolean enabled) {
		final Button button = (Button) findViewById(R.id.taskbar_right);
		button.setEnabled(enabled);
		if (!enabled) {
			button.setTextColor(Color.LTGRAY);
		} else {
			button.setTextColor(this.getResources().getColorStateList(R.drawable.text_gray_selector));
		}
	}

	/**
	 * compareAndSet keeps one error page open across all screens. It carries the message and the
	 * current template's id, and request code 1001 makes onActivityResult clear the flag on
	 * return.
	 */
	protected synchronized void showErrorPage(final String message) {
		if (errorPageShowing.compareAndSet(false, true)) {
			this.startActivityForResult(new Intent(this, ZoneErrorPage.class).putExtra("message", message)
					.putExtra("id", ((FNBZone) this.getApplication()).getTemplateHandler().getTemplateId(this.template)), 1001);
		}
	}

	/**
	 * Only one message dialog is shown across all screens: while one is active, a new message is
	 * dropped without showing. Either closing listener clears the slot; any failure is ignored.
	 */
	protected final void showMessageDialog(String message) {
		try {
			final MessageDialog messageDialog = new MessageDialog(this, message);
			if (activeDialog.compareAndSet(null, messageDialog)) {
				messageDialog.setOnDismissListener(new SearchQueryListener(this));
				messageDialog.setOnCancelListener(new DataChangeObserver(this));
				messageDialog.show();
			}
		} catch (Throwable t) {
		}
	}

	public void onMessage(final String message) {
	}

	/**
	 * Holds the MessageDialog being shown, or null; static so every screen sees the same one.
	 */
	protected static AtomicReference activeDialog = new AtomicReference();

	/*
	 * the screen's receiver: a template that arrives is shown when it asks to be (showview), an
	 * icon that arrives goes to handleAction, errors show the error page or the message dialog
	 */
	static final class SearchFocusListener extends BroadcastReceiver {
		private final ZoneActivity activity;

		SearchFocusListener(ZoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents that map to no known action are ignored.
			final BroadcastActions event = BroadcastActions.fromMessage(intent);
			if (event == null) {
				return;
			}
			switch (event) {
				case UIM_UPDATED:
					this.activity.hideLoading();
					// With no uiid the event only hides the loading dialog.
					if (!StringUtils.isEmpty(intent.getStringExtra("uiid"))) {
						this.activity.navigateToTemplate(intent.getStringExtra("uiid"), intent.getStringExtra("parent"));
					}
					break;
				case IMAGES_UPDATED:
					this.activity.handleAction(intent.getStringExtra("id"));
					break;
				case DM_ERROR:
					this.activity.hideLoading();
					this.activity.showErrorPage(intent.getStringExtra("message"));
					break;
				case CM_ERROR:
					this.activity.hideLoading();
					this.activity.showMessageDialog(intent.getStringExtra("message"));
					break;
				case CM_ONLINE:
					ZoneActivity.dismissActiveDialog();
					break;
				case DM_UPDATED:
					this.activity.hideLoading();
					// The type and parent are passed as one-element arrays; a missing parent
					// becomes an empty string.
					this.activity.onListUpdated(new String[]{intent.getStringExtra("type")},
							new String[]{StringUtils.nullToEmpty(intent.getStringExtra("parent"))});
					break;
				case CM_DISCONNECTED:
					this.activity.hideLoading();
					break;
				case PHONE_INCOMING:
					this.activity.placeCall(intent.getStringExtra("number"));
					break;
				// UIM_TABS, MEDIA_UPDATED, PHONE_QUALITY and LOCATION_UPDATED are registered but
				// do nothing here.
				default:
					break;
			}
		}
	}

	/*
	 * readies a template whose form controls are not valid yet, then shows it
	 */
	static final class TemplateCheckTask extends AsyncTask<Void, Void, Void> {
		private final ZoneActivity activity;
		private final Template template;

		TemplateCheckTask(ZoneActivity activity, Template template, byte marker) {
			this.activity = activity;
			this.template = template;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Initialisation runs off the main thread; onPostExecute runs on it and shows the
			// template with isAllowed true, so validate is not repeated.
			this.template.initialize(this.activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.activity.showTemplateOrCheck(this.template, true);
		}
	}

	/*
	 * fetches a template the cache does not hold; the receiver shows it when it arrives
	 */
	static final class ScrollToPositionRunnable extends AsyncTask<Void, Void, Void> {
		private final ZoneActivity activity;
		private final String uiId;
		private final String parent;

		ScrollToPositionRunnable(ZoneActivity activity, String uiId, String parent, byte marker) {
			this.activity = activity;
			this.uiId = uiId;
			this.parent = parent;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request; the receiver hides the dialog on
			// UIM_UPDATED, an error or a disconnect.
			this.activity.showLoading();
		}

		@Override
		protected Void doInBackground(Void... params) {
			((FNBZone) this.activity.getApplication()).sendSignedRequest("fester.ui.get", new Key(this.uiId), new Parent(this.parent));
			return null;
		}
	}

	// ends the wait for the second back press that exits
	static final class ImageCompressTask implements Runnable {
		ImageCompressTask(ZoneActivity activity) {
		}

		@Override
		public void run() {
			ZoneActivity.clearExitPending();
		}
	}

	// ends the wait after a back press that went back
	static final class ResetBackPressRunnable implements Runnable {
		ResetBackPressRunnable(ZoneActivity activity) {
		}

		@Override
		public void run() {
			ZoneActivity.clearBackPressPending();
		}
	}

	// the action bar's drawer toggle
	static final class ZeroKeyClickListener extends android.support.v4.app.ActionBarDrawerToggle {
		ZeroKeyClickListener(ZoneActivity owner, Activity activity, DrawerLayout drawerLayout) {
			// Uses the drawer icon and the open and close strings as the toggle's accessibility
			// descriptions.
			super(activity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		}
	}

	// opens the drawer once, the first time a screen with one shows
	static final class OpenDrawerRunnable implements Runnable {
		private final ZoneActivity activity;
		private final SharedPreferences preferences;

		OpenDrawerRunnable(ZoneActivity activity, SharedPreferences preferences) {
			this.activity = activity;
			this.preferences = preferences;
		}

		@Override
		public void run() {
			// The preference written here is the one onCreate checks, so later screens skip the
			// automatic opening.
			this.activity.drawerLayout.openDrawer(GravityCompat.START);
			this.preferences.edit().putBoolean("show_drawer", false).apply();
		}
	}

	// a touch on the popup or a screen's web page counts as the user's activity, as on the screens
	protected static final class WebTouchListener implements View.OnTouchListener {
		private final ZoneActivity activity;

		public WebTouchListener(ZoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			this.activity.sendBroadcast(new Event(BroadcastActions.NM_TOUCHED));
			// Returning false leaves the touch to the view, so scrolling and clicks still work.
			return false;
		}
	}

	// a link in the popup opens in the app that shows it
	static final class HtmlWebViewClient extends WebViewClient {
		private final ZoneActivity activity;

		HtmlWebViewClient(ZoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// Returning true stops the WebView loading the URL itself; the ACTION_VIEW intent
			// hands it to whichever app handles it.
			return true;
		}
	}

	// the message dialog that is closed is no longer the active one
	static final class SearchQueryListener implements DialogInterface.OnDismissListener {
		SearchQueryListener(ZoneActivity activity) {
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// compareAndSet with this dialog clears the slot only if it still holds this dialog,
			// so a newer dialog is not lost.
			activeDialog.compareAndSet(dialog, null);
		}
	}

	// the message dialog that is cancelled is no longer the active one
	static final class DataChangeObserver implements DialogInterface.OnCancelListener {
		DataChangeObserver(ZoneActivity activity) {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// As on dismiss, only this dialog's own entry is cleared.
			activeDialog.compareAndSet(dialog, null);
		}
	}
}
