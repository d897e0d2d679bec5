/*
 * FrameLayout subclass that offers the three standard view constructors and a setProgress entry
 * point taking a position. Its inflate hook only defers to FrameLayout.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class MessageProgressBar extends FrameLayout {
    private static final String TAG = MessageProgressBar.class.getSimpleName();

    public MessageProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MessageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageProgressBar(Context context) {
        super(context);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
    }

    public final void setProgress(int position) {
    }
}
