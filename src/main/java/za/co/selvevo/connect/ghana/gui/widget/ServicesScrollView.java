package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The services form's scroll view: it comes back to the offset the screen saved.
 */
public class ServicesScrollView extends GrayScrollView {

    public ServicesScrollView(Context context) {
        super(context);
    }

    public ServicesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServicesScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scrolls to the offset once the form is laid out; a negative offset leaves it at the top.
     */
    public void setInitialScroll(final int initialScroll) {
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, Math.max(0, initialScroll));
            }
        });
    }
}
