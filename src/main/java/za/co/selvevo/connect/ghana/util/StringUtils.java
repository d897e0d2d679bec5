package za.co.selvevo.connect.ghana.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.telephony.PhoneNumberUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * A form label as it is drawn in front of its field, with the room after it.
     */
    public static String formatLabel(String label) {
        return label + " ";
    }

    /**
     * The width in pixels of a text drawn as a form label (16sp).
     */
    public static int measureTextWidth(Activity activity, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, activity.getResources().getDisplayMetrics()));
        return (int) (paint.measureText(text) + 0.5f);
    }

    public static void showWithAnimation(Activity activity, View view, int animation) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(activity, animation));
    }

    public static void hideWithAnimation(Activity activity, View view, int animation) {
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(activity, animation));
            view.setVisibility(View.GONE);
        }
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

    /**
     * Density-independent pixels in the screen's pixels.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The number in the text, or 0 when there is none.
     */
    public static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Throwable e) {
            return 0f;
        }
    }

    /**
     * Plays the animation on the view for that many milliseconds.
     */
    public static void startAnimation(Activity activity, View view, int animation, long duration) {
        Animation played = AnimationUtils.loadAnimation(activity, animation);
        played.setDuration(duration);
        view.startAnimation(played);
    }
}
