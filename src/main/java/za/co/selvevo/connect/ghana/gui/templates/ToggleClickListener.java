/*
 * Hands a toggle tap to the static animateToggle of the message screen that owns the listener,
 * passing that screen as the argument.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.view.View;

import za.co.selvevo.connect.ghana.gui.ZoneActivity;

/**
 * A tap on a message screen's toggle flips it.
 */
final class ToggleClickListener implements View.OnClickListener {

    private final ZoneActivity activity;

    ToggleClickListener(ZoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Any activity that is not the compose screen is cast to the conversation screen.
        if (activity instanceof TemplateSMSComposeActivity) {
            TemplateSMSComposeActivity.animateToggle((TemplateSMSComposeActivity) activity);
        } else {
            TemplateSMSConversationViewActivity.animateToggle((TemplateSMSConversationViewActivity) activity);
        }
    }
}
