package za.co.selvevo.connect.ghana.gui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import za.co.selvevo.connect.ghana.R;

/**
 * The message screens' edit panel: the message, its count and toggle, the media and send buttons.
 */
public class SMSEditPanelLayout extends LinearLayout {

    public SMSEditPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The media button shows only where the screen's template has a media action.
     */
    public void setMediaButtonEnabled(boolean enabled) {
        findViewById(R.id.media).setVisibility(enabled ? VISIBLE : GONE);
    }
}
