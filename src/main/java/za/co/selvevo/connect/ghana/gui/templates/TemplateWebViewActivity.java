/*
 * Shows the URL from the template's "url" element in a WebView. A three-child ViewAnimator
 * switches between a loading indicator (0), the page (1) and an error page (2).
 * TemplateWebViewClient drives the switch from the page callbacks; on an error it fills two small
 * WebViews with a formatted title and message.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewAnimator;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class TemplateWebViewActivity extends ZoneActivity {
	private static final String TAG = TemplateWebViewActivity.class.getSimpleName();

	// Shows the loaded page.
	static void showPage(final TemplateWebViewActivity activity) {
		((ViewAnimator) activity.findViewById(R.id.switcher)).setDisplayedChild(1);
	}

	// Shows the error page with the given title and message.
	static void showError(final TemplateWebViewActivity activity, final String title, final String message) {
		// The failing URL arrives as the title and the error description as the message (see
		// onReceivedError), each put through String.format with a string resource.
		final WebView titleView = (WebView) activity.findViewById(R.id.error_title);
		final WebView messageView = (WebView) activity.findViewById(R.id.error_message);
		// Transparent, so the error layout shows through behind the HTML.
		titleView.setBackgroundColor(Color.TRANSPARENT);
		messageView.setBackgroundColor(Color.TRANSPARENT);
		WebViewUtils.loadContent(titleView,
				String.format(activity.getString(R.string.TemplateWebViewActivityTitle), title));
		WebViewUtils.loadContent(messageView,
				String.format(activity.getString(R.string.TemplateWebViewActivityMessage), message));
		titleView.getSettings().setSupportZoom(false);
		messageView.getSettings().setSupportZoom(false);
		((ViewAnimator) activity.findViewById(R.id.switcher)).setDisplayedChild(2);
	}

	// Shows the loading indicator.
	static void showLoading(final TemplateWebViewActivity activity) {
		((ViewAnimator) activity.findViewById(R.id.switcher)).setDisplayedChild(0);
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
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ViewAnimator switcher = (ViewAnimator) findViewById(R.id.switcher);
		// Loading shows from the start, before any page callback; without a template, or if the
		// setup below fails, it stays shown.
		switcher.setDisplayedChild(0);

		if (template != null) {
			
			try {
				final WebView webView = (WebView) findViewById(R.id.webpage);
				
				final WebSettings webSettings = webView.getSettings();
				// A missing url value gives "", which is still passed to loadUrl.
				final String url = template.getValueOr("url", "value", "");
				
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setLightTouchEnabled(true);
				
				// The client is set before loadUrl so the first page's callbacks already drive the
				// switcher.
				webView.setWebViewClient(new TemplateWebViewClient(this));
				webView.setOnTouchListener(new WebTouchListener(this));
				webView.loadUrl(url);
				
			} catch (final Throwable t) {
				// SUPPRESS
			}
		}
	}

	/*
	 * the web screen's page states: loading while a page starts, the page once it has finished, the
	 * error page when it could not be loaded (the finish that follows an error keeps the error shown)
	 */
	static final class TemplateWebViewClient extends WebViewClient {

		private final TemplateWebViewActivity activity;
		/**
		 * Set by an error and cleared when the next page starts, so onPageFinished for a failed
		 * load leaves the error page up.
		 */
		private boolean failed;

		TemplateWebViewClient(final TemplateWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			failed = false;
			TemplateWebViewActivity.showLoading(activity);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			if (!failed) {
				TemplateWebViewActivity.showPage(activity);
			}
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			failed = true;
			TemplateWebViewActivity.showError(activity, failingUrl, description);
		}
	}
}
