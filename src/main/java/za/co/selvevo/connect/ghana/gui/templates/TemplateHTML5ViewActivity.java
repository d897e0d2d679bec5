package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewAnimator;

import java.util.regex.Pattern;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

/**
 * Activity for viewing HTML5 content
 */
public class TemplateHTML5ViewActivity extends ZoneActivity {

	private static final String TAG = TemplateHTML5ViewActivity.class.getSimpleName();
	final static Pattern URL_PATTERN = Pattern.compile("(?:uiid|ui)://(.*)");

	/**
	 * Show the second view of the switcher
	 */
	void showWebPageView() {
		((ViewAnimator) findViewById(R.id.switcher)).setDisplayedChild(1);
	}

	/**
	 * Fill in the error views and show them
	 * 
	 * @param title
	 *            The value formatted into the error title
	 * @param message
	 *            The value formatted into the error message
	 */
	void showErrorView(final String title, final String message) {
		WebView errorTitle = (WebView) findViewById(R.id.error_title);
		WebView errorMessage = (WebView) findViewById(R.id.error_message);
		errorTitle.setBackgroundColor(Color.TRANSPARENT);
		errorMessage.setBackgroundColor(Color.TRANSPARENT);
		WebViewUtils.loadContent(errorTitle,
				String.format(getString(R.string.TemplateWebViewActivityTitle), title));
		WebViewUtils.loadContent(errorMessage,
				String.format(getString(R.string.TemplateWebViewActivityMessage), message));
		errorTitle.getSettings().setSupportZoom(false);
		errorMessage.getSettings().setSupportZoom(false);
		((ViewAnimator) findViewById(R.id.switcher)).setDisplayedChild(2);
	}

	/**
	 * Show the first view of the switcher
	 */
	void showLoadingView() {
		((ViewAnimator) findViewById(R.id.switcher)).setDisplayedChild(0);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.zone_template_web_view;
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
	public void onClick(final View v) {
		// A JAVA_SCRIPT action runs its UIID tag in the page, so "refresh()" becomes
		// "javascript:refresh()". Every other type goes to the base click handling.
		String actionType = (String) v.getTag(R.string.TYPE);
		String actionNode = (String) v.getTag(R.string.UIID);
		// check if this is a java script request
		if (actionType.equals("JAVA_SCRIPT")) {
			// get the java script command
			String jsCommand = "javascript:" + actionNode;
			// send the command to the webview for execution
			WebView webpage = (WebView) findViewById(R.id.webpage);
			webpage.loadUrl(jsCommand);
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show the first view of the switcher
		((ViewAnimator) findViewById(R.id.switcher)).setDisplayedChild(0);
		// If there is no config then stop
		if (template == null) {
			// Without config, the switcher stays on the loading view (child 0).
			return;
		}
		try {
			WebView webpage = (WebView) findViewById(R.id.webpage);
			webpage.setBackgroundColor(Color.TRANSPARENT);
			WebSettings webSettings = webpage.getSettings();

			// Get the webpage url location
			String url = template.getValueOr("url", "value", "");

			// parseBoolean is true only for "true" in any case, so the title bar hides for any
			// other value. It shows when the value is not set.
			boolean showToolBar = Boolean.parseBoolean(template.getValueOr("showtitlebar", "enabled", "true"));
			if (showToolBar) {
				ActionBarController.getInstance().show();
			} else {
				ActionBarController.getInstance().hide();
			}
			// we always enable the ability to run JavaScript
			webSettings.setJavaScriptEnabled(true);
			// These are defaults only. The htmloption loop below runs afterwards and can override
			// SupportZoom.
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setLightTouchEnabled(true);
			// get all the various HTML configuration options
			try {
				// Keys are matched case-insensitively and unknown keys are ignored. A missing or
				// non-"true" value means false. An exception skips the remaining options, but the
				// page still loads.
				Template.TemplateElement[] nodes = template.getElements("htmloption");
				if (nodes != null) {
					for (int i = 0; i < nodes.length; i++) {
						Template.TemplateElement node = nodes[i];
						String key = node.getAttribute("key");
						Boolean value = Boolean.parseBoolean(node.getAttribute("value"));

						if (key.equalsIgnoreCase("CanJavaScriptOpenWindowsAutomatically")) {
							webSettings.setJavaScriptCanOpenWindowsAutomatically(value);
						} else if (key.equalsIgnoreCase("IsCacheEnabled")) {
							// ignored, the default caching is kept
						} else if (key.equalsIgnoreCase("SaveFormData")) {
							webSettings.setSaveFormData(value);
						} else if (key.equalsIgnoreCase("UseWideViewPort")) {
							webSettings.setUseWideViewPort(value);
						} else if (key.equalsIgnoreCase("LoadWithOverviewMode")) {
							webSettings.setLoadWithOverviewMode(value);
						} else if (key.equalsIgnoreCase("AllowFileAccess")) {
							webSettings.setAllowFileAccess(value);
						} else if (key.equalsIgnoreCase("AllowFileAccessFromFileURLs")) {
							// Below API 16 this option is ignored.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								webSettings.setAllowFileAccessFromFileURLs(value);
							}
						} else if (key.equalsIgnoreCase("AllowUniversalAccessFromFileURLs")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								webSettings.setAllowUniversalAccessFromFileURLs(value);
							}
						} else if (key.equalsIgnoreCase("LoadsImagesAutomatically")) {
							webSettings.setLoadsImagesAutomatically(value);
						} else if (key.equalsIgnoreCase("DisplayZoomControls")) {
							// Below API 11 this option is ignored.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								webSettings.setDisplayZoomControls(value);
							}
						} else if (key.equalsIgnoreCase("SupportZoom")) {
							webSettings.setSupportZoom(value);
						} else if (key.equalsIgnoreCase("MediaPlaybackRequiresUserGesture")) {
							// ignored
						} else if (key.equalsIgnoreCase("SupportMultipleWindows")) {
							webSettings.setSupportMultipleWindows(value);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// The clients and touch listener are set before loadUrl so they also handle the first
			// load.
			webpage.setWebViewClient(new HtmlWebViewClient(this));
			webpage.setWebChromeClient(new WebChromeClient());
			webpage.setOnTouchListener(new WebTouchListener(this));
			webpage.loadUrl(url);
		} catch (Throwable e) {
			// loading errors are ignored
		}
	}

	/*
	 * the HTML5 screen's page states: loading while a page starts, the page once it has finished, the
	 * error views when it could not be loaded (the finish that follows an error keeps them shown)
	 */
	static final class HtmlWebViewClient extends WebViewClient {

		private final TemplateHTML5ViewActivity activity;
		private boolean failed;

		HtmlWebViewClient(final TemplateHTML5ViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			failed = false;
			activity.showLoadingView();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			if (!failed) {
				activity.showWebPageView();
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			failed = true;
			activity.showErrorView(failingUrl, description);
		}
	}
}
