package za.co.selvevo.connect.ghana.util;

import android.app.Activity;
import android.telephony.PhoneNumberUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * A text file's content (UTF-8), or null when it can't be read.
     */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
