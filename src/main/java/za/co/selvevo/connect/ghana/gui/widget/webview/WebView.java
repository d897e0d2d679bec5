/*
 * Replaces the platform WebView with a subclass that sets the layer type to none at construction
 * on API 11 and above. On the three Honeycomb API levels, and only for one specific manufacturer
 * and model string pair, it delays each loadDataWithBaseURL call by 100 ms. The delay works by
 * posting a runnable that holds the arguments and later calls back into loadNow, which goes
 * straight to the superclass load.
 */
package za.co.selvevo.connect.ghana.gui.widget.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class WebView
        extends android.webkit.WebView {

    // private member data

    private static final String TAG = WebView.class.getSimpleName();

    // constructor

    public WebView(Context context) {
        super(context);
        // Every constructor ends this way, so views built in code and views inflated from XML get
        // the same layer setting.
        resetLayerType();
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetLayerType();
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetLayerType();
    }

    // helpers

    @SuppressLint("NewApi")
    private void resetLayerType() {
        // setLayerType exists only from API 11, so this guard keeps older devices off it; the
        // NewApi suppression covers the lint check that cannot see the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // True only when the SDK level is 11, 12 or 13 and both Build.MANUFACTURER and Build.MODEL
        // match their strings, ignoring case.
        boolean isMotorolaXoom = ((Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2))
                && ("motorola".equalsIgnoreCase(Build.MANUFACTURER)
                && ("xoom".equalsIgnoreCase(Build.MODEL)));
        if (isMotorolaXoom) {
            // The load is queued on the view's handler and runs about 100 ms later on the UI
            // thread, with all five arguments captured in the runnable.
            postDelayed(new DelayedLoadRunnable(this, baseUrl, data, mimeType, encoding, historyUrl), 100);
        } else {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * Static, so the only reference it keeps to the view is the explicit field.
     */
    private static final class DelayedLoadRunnable implements Runnable {
        private final WebView view;
        private final String baseUrl, data, mimeType, encoding, historyUrl;

        DelayedLoadRunnable(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            this.view = view;
            this.baseUrl = baseUrl;
            this.data = data;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.historyUrl = historyUrl;
        }

        @Override
        public void run() {
            // Calls loadNow rather than loadDataWithBaseURL, because the override would detect the
            // device again and post another delay, so the content would never load.
            view.loadNow(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    /**
     * Lets the nested runnable reach the superclass implementation and skip the device check in
     * the override.
     */
    private void loadNow(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
