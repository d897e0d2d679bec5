package za.co.selvevo.connect.ghana.util;

import android.app.Activity;
import android.telephony.PhoneNumberUtils;
import android.view.WindowManager;
import android.webkit.WebView;

public final class StringUtils {

    private StringUtils() {
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * A phone number with its separators (spaces, dashes, brackets) dropped.
     */
    public static String cleanNumber(String number) {
        return PhoneNumberUtils.stripSeparators(nullToEmpty(number));
    }

    /**
     * Readies a web view that shows the app's own HTML text: no zoom, no scroll bars of its own.
     */
    public static void configureWebView(WebView webView) {
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Readies a call screen's window: it shows over the lock screen, turns the screen on and keeps
     * it on.
     */
    public static void setupActivity(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
