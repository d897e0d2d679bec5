package za.co.selvevo.connect.ghana.gui.templates;

import android.view.animation.Animation;
import android.widget.TextView;

/**
 * When a message screen's toggle has flipped, it shows its other side (the other level of its
 * background).
 */
final class ToggleAnimationListener implements Animation.AnimationListener {

    private final TextView toggle;

    ToggleAnimationListener(TemplateSMSComposeActivity activity) {
        this.toggle = activity.toggleView;
    }

    ToggleAnimationListener(TemplateSMSConversationViewActivity activity) {
        this.toggle = activity.toggleView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        toggle.getBackground().setLevel(1 - toggle.getBackground().getLevel());
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
