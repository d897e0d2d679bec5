/*
 * View that broadcasts an Event with action BroadcastActions.NM_TOUCHED through its Context for
 * every touch event, then leaves handling to View.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;

public class Overlay extends View {
    final String tag = Overlay.class.getSimpleName();

    public Overlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Overlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Overlay(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires on each MotionEvent, so a single gesture with moves sends several broadcasts.
        getContext().sendBroadcast(new Event(BroadcastActions.NM_TOUCHED));

        return super.onTouchEvent(event);
    }
}
