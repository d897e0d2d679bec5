package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} that sets its {@link #getSolidColor()} to gray.
 */
public class GrayScrollView extends ScrollView {

    public GrayScrollView(Context context) {
        super(context);
        // Only this constructor sets a 30 px fading edge with horizontal fading; instances
        // inflated from XML keep the defaults.
        setFadingEdgeLength(30);
        setHorizontalFadingEdgeEnabled(true);
    }

    public GrayScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GrayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the solid color of the scroll view: 0x999999, a gray value.
     * @see View#getSolidColor()
     */
    @Override
    public int getSolidColor() {
        return 0xff999999;
    }
}
