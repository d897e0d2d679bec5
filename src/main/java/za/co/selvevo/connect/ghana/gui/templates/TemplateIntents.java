/*
 * Turns a template into the intent that opens it. create checks the external application name
 * first, then looks the template's name up in a static table filled once when the class loads. A
 * null template, an unlisted name or an empty url gives null, so a caller must check the result
 * before starting anything.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.PushCallViewActivity;

/**
 * The screen for each template name (the template's "template" attribute). A template whose name
 * has no screen here gets no intent. An external application template opens its url (its url
 * element's value) as a VIEW, in the application that handles it.
 */
public final class TemplateIntents {

    /**
     * Keyed by the exact, case-sensitive template name; a second put for the same name would
     * replace the screen stored by the first.
     */
    private static final Map<String, Class<?>> screens = new HashMap<String, Class<?>>();

    // one line per screen, by template name
    static {
        screens.put("ui.templates.ar.view", TemplateArViewActivity.class);
        screens.put("ui.templates.call.view", PushCallViewActivity.class);
        screens.put("ui.templates.camera.view", TemplateCameraViewActivity.class);
        screens.put("ui.templates.contact.options", TemplateContactOptionsActivity.class);
        screens.put("ui.templates.contacts.view", TemplateContactsViewActivity.class);
        screens.put("ui.templates.gallery.view", TemplateGalleryViewActivity.class);
        screens.put("ui.templates.graph.landscape.view", TemplateGraphLandscapeViewActivity.class);
        screens.put("ui.templates.html5.view", TemplateHTML5ViewActivity.class);
        screens.put("ui.templates.linking.view", TemplateLinkingViewActivity.class);
        screens.put("ui.templates.linking.welcome.view", TemplateLinkingWelcomeViewActivity.class);
        screens.put("ui.templates.list.view", TemplateListViewActivity.class);
        screens.put("ui.templates.list.view.with.parent", TemplateListViewWithParentActivity.class);
        screens.put("ui.templates.login.view", TemplateLoginViewActivity.class);
        screens.put("ui.templates.logo.results.view", TemplateLogoResultsViewActivity.class);
        screens.put("ui.templates.lotto.view", TemplateLottoViewActivity.class);
        screens.put("ui.templates.news.view", TemplateNewsViewActivity.class);
        screens.put("ui.templates.options.view.plain", TemplateOptionsViewPlainActivity.class);
        screens.put("ui.templates.options.view.with.parent", TemplateOptionsViewWithParentActivity.class);
        screens.put("ui.templates.overview.view", TemplateOverviewViewActivity.class);
        screens.put("ui.templates.pdf.view", TemplatePdfView.class);
        screens.put("ui.templates.picker.view", TemplatePickerViewActivity.class);
        screens.put("ui.templates.results.view", TemplateResultsViewActivity.class);
        screens.put("ui.templates.scanner.view", TemplateScannerViewActivity.class);
        screens.put("ui.templates.services.view", TemplateServicesViewActivity.class);
        screens.put("ui.templates.settings.view", TemplateSettingsViewActivity.class);
        screens.put("ui.templates.sms.compose", TemplateSMSComposeActivity.class);
        screens.put("ui.templates.sms.conversation.view", TemplateSMSConversationViewActivity.class);
        screens.put("ui.templates.transfers.view", TemplateTransfersViewActivity.class);
        screens.put("ui.templates.video.view", TemplateVideoViewActivity.class);
        screens.put("ui.templates.web.view", TemplateWebViewActivity.class);
    }

    private TemplateIntents() {
    }

    /**
     * Returns null instead of throwing in each case it can't open, so a caller can't tell a null
     * template from an unknown name or an empty url.
     */
    public static Intent create(Context context, Template template) {
        // The external application name is tested before the table, so it needs no entry there;
        // the context is not used on this path.
        if (template != null && "ui.templates.external.application.view".equals(template.templateName)) {
            final String url = template.getValueOr("url", "value", "");
            // Uri.parse does not check its text, so any non-empty url becomes an implicit VIEW
            // intent, and the system picks the app that handles its scheme.
            return url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        final Class<?> screen = template == null ? null : screens.get(template.templateName);
        // An explicit intent naming the screen's class: "ui.templates.list.view" resolves to
        // TemplateListViewActivity, while "ui.templates.list" has no entry and yields null.
        return screen == null ? null : new Intent(context, screen);
    }
}
