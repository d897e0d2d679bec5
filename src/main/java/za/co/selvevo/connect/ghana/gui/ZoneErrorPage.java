/*
 * Error screen opened by showErrorPage for a result. It reuses the base screen's frame with no
 * drawer and no menu, shows the "heading" extra or "Error", and puts the "message" extra into the
 * error-page format string shown in a web view. The back key and the back button both set
 * RESULT_OK and finish, so the opener's onActivityResult for request 1001 lets later errors open a
 * page again.
 */
package za.co.selvevo.connect.ghana.gui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class ZoneErrorPage extends ZoneActivity
{
    private static final String TAG;
    
    static {
        TAG = ZoneErrorPage.class.getSimpleName();
    }
    
    @Override
    protected final int getLayoutId() {
        return R.layout.zone_template_error;
    }
    
    @Override
    protected final boolean hasDrawer() {
        return false;
    }
    
    @Override
    protected final boolean hasMenu() {
        return false;
    }
    
    @Override
    protected final ZoneActivity getRootActivity() {
        return this;
    }
    
    /**
     * Replaces the base two-press exit: one press closes the page.
     */
    @Override
    public void onBackPressed() {
        this.setResult(RESULT_OK);
        this.finish();
    }
    
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.back) {
            this.setResult(RESULT_OK);
            this.finish();
            return;
        }
        // Views other than the back button go through the base class's tag routing.
        super.onClick(view);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate adds the content layout, so the heading and web view can be found
        // below.
        super.onCreate(savedInstanceState);
        final String headingText = this.getIntent().getStringExtra("heading");
        final String messageText = this.getIntent().getStringExtra("message");
        final TextView textView = (TextView)this.findViewById(R.id.heading);
        final WebView webView = (WebView)this.findViewById(R.id.webpage);
        if (StringUtils.isEmpty(headingText)) {
            textView.setText("Error");
        }
        else {
            textView.setText(headingText);
        }
        StringUtils.configureWebView(webView);
        webView.setHorizontalScrollBarEnabled(false);
        WebViewUtils.loadContent(webView, String.format(this.getString(R.string.ZoneErrorPageMessage), messageText));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
