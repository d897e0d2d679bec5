package za.co.selvevo.connect.ghana.gui.templates;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

/**
 * A popup template (ui.templates.popup.view) over the current screen: its title, and its content
 * text as HTML. Back or a touch outside closes it.
 */
public class PopupTemplateDialog extends Dialog {

    public PopupTemplateDialog(Activity activity, Template template, View.OnTouchListener touchListener, WebViewClient client) {
        super(activity);
        setContentView(R.layout.popup_template);
        setTitle(template.getValueOr("title", "text", ""));
        final WebView webView = (WebView) findViewById(R.id.webpage);
        StringUtils.configureWebView(webView);
        webView.setOnTouchListener(touchListener);
        webView.setWebViewClient(client);
        WebViewUtils.loadContent(webView, template.getValueOr("content", "text", ""));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
