package za.co.selvevo.connect.ghana.util;

import android.webkit.WebView;

/**
 * Shows HTML text in a web view.
 */
public final class WebViewUtils {

    private WebViewUtils() {
    }

    /**
     * Shows the HTML (null shows nothing) in the web view, as UTF-8 text with no base URL.
     */
    public static void loadContent(WebView webView, String html) {
        webView.loadDataWithBaseURL(null, StringUtils.nullToEmpty(html), "text/html", "utf-8", null);
    }
}
