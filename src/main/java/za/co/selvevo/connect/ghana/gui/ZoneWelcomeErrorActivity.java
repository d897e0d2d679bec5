/*
 * Error screen built on a plain Activity, so it has none of the base screen's template, receivers
 * or transitions. It shows the "heading" extra or "Error" and loads the "message" extra into a web
 * view after replacing each "emptynumber" in it with the stored call-centre number, or the default
 * number when none is stored. The close button shuts the application down and finishes the screen.
 */
package za.co.selvevo.connect.ghana.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class ZoneWelcomeErrorActivity extends Activity {
	private static final String TAG;

	static {
		TAG = ZoneWelcomeErrorActivity.class.getSimpleName();
	}

	/**
	 * Only the close button acts; clicks on other views are ignored.
	 */
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.close:
				((FNBZone) this.getApplicationContext()).shutdown();
				this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window = this.getWindow();
		final WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
		TypedValue typedValue = null;
		try {
			typedValue = new TypedValue();
			// Any failure resolving the theme attribute is ignored.
			this.getTheme().resolveAttribute(R.attr.themeID, typedValue, true);
		} catch (Throwable t) {
		}
		this.setContentView(R.layout.zone_welcome_error);
		// The window's attributes are copied after setContentView and set back with the RGBA pixel
		// format.
		attributes.copyFrom(this.getWindow().getAttributes());
		attributes.format = PixelFormat.RGBA_8888;
		window.setAttributes(attributes);
		final String headingText = this.getIntent().getStringExtra("heading");
		final String messageText = this.getIntent().getStringExtra("message");
		final TextView textView = (TextView) this.findViewById(R.id.heading);
		final WebView webView = (WebView) this.findViewById(R.id.webpage);
		if (StringUtils.isEmpty(headingText)) {
			textView.setText("Error");
		} else {
			textView.setText(headingText);
		}
		StringUtils.configureWebView(webView);
		webView.setHorizontalScrollBarEnabled(false);

		// The number comes from the private clientsettings preferences, falling back to the
		// default string resource when the key is absent.
		SharedPreferences prefs = getSharedPreferences("clientsettings",
				MODE_PRIVATE);
		String hotline = prefs.getString("callcentrenumber", getResources()
				.getString(R.string.default_callcenternumber));
		// String.replace swaps every occurrence of the placeholder, not only the first.
		WebViewUtils.loadContent(webView, messageText.replace("emptynumber", hotline));
	}
}
