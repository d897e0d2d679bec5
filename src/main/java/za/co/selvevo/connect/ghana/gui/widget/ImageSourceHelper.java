package za.co.selvevo.connect.ghana.gui.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;

/**
 * The images an image view shows by name: the server's icon of that name, or the default image
 * while there is none.
 */
public final class ImageSourceHelper {

    private static Resources resources;

    private ImageSourceHelper() {
    }

    /**
     * Names the image the view shows next.
     */
    public static void setImageName(WeakReference<ImageView> viewRef, String name) {
        ImageView view = viewRef.get();
        if (view != null) {
            resources = view.getResources();
            view.setTag(R.string.ICON, name);
        }
    }

    /**
     * The named image of the view: the icon (names are matched in lower case), else the default.
     */
    public static Drawable getDrawable(WeakReference<ImageView> viewRef) {
        ImageView view = viewRef.get();
        String name = view == null ? null : (String) view.getTag(R.string.ICON);
        Bitmap bitmap = name == null ? null : ((FNBZone) view.getContext().getApplicationContext()).getIconHandler()
                .getBitmap(name.toLowerCase(Locale.UK), view.getContext());
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : getNamedDrawable("default");
    }

    /**
     * The app's own image of that name; "default" is the one shown while an icon is missing.
     */
    public static BitmapDrawable getNamedDrawable(String name) {
        return (BitmapDrawable) resources.getDrawable(R.drawable.ui_list_view_no_data);
    }
}
