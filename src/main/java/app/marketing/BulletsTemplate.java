/*
 * Builds a marketing view with one icon-and-text row for each <bullet> child. It keeps a map from
 * icon id to icon views so icons can be set again later by id. createView sets each icon from the
 * application's icon cache at once when its id is non-empty. loadIcons finds every view stored
 * under a given id and applies the cached bitmap when the cache returns one. The textcolour of the
 * content tag colours the text of every bullet.
 */
package app.marketing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.gui.templates.BaseTemplate;
import za.co.selvevo.connect.itt.net.packets.XmlTag;
import za.co.selvevo.connect.itt.util.MultiValueMap;

public class BulletsTemplate extends BaseTemplate
{

    private static final String TAG = BulletsTemplate.class.getSimpleName();
    /**
     * Several bullets may share an icon id, so one key can hold many views, and each createView
     * call adds more to the map.
     */
    protected MultiValueMap<String,ImageView> iconViews = new MultiValueMap<String,ImageView>();
    private String textColour;


    @Override
    public final View createView
    (
        Activity activity, ViewGroup container, XmlTag content
    )
    {

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.marketing_bullets_view, container, false);

        applyAttributes(activity, content, root);

        //Start processing content
        textColour = content.getAttribute("textcolour");
        List<XmlTag> bullets = content.getChildren("bullet");
        if (bullets.size() > 0)
        {
            for (XmlTag bullet : bullets)
            {
                ViewGroup bulletView = (ViewGroup)inflater.inflate
                (
                    R.layout.marketing_bullet_item, container, false
                );

                String iconIdString = bullet.getAttribute("iconid");
                String textString = bullet.getAttribute("text");

                ImageView iconView = (ImageView)bulletView.findViewById(R.id.icon);
                // The view is stored before the emptiness check, so views with a null or empty id
                // are stored too. loadIcons ignores a null id.
                iconViews.put(iconIdString, iconView);
                if (iconIdString != null && iconIdString.length() > 0)
                {
                    // Reads the same application-wide icon cache that loadIcons uses.
                    Bitmap iconBitmap = ((FNBApp)activity.getApplication()).iconCache.getIcon
                    (
                        iconIdString, activity
                    );
                    iconView.setImageBitmap(iconBitmap);
                }

                TextView textView = (TextView)bulletView.findViewById(R.id.textView);
                textView.setText(textString);
                if (!TextUtils.isEmpty(textColour))
                    textView.setTextColor(Color.parseColor(textColour));

                root.addView(bulletView);
            }
        }

        return root;

    }

    @Override
    public final void loadIcons(Activity activity, String iconId)
    {
        if (iconId != null)
        {
            // Returns every view stored under this id. For example, two bullets with the same
            // iconid both get the bitmap.
            List<ImageView> views = this.iconViews.getAll(iconId);
            if (views != null)
            {
                for (ImageView iconView : views)
                {
                    if (iconView != null)
                    {
                        Bitmap iconBitmap = ((FNBApp)activity.getApplication()).iconCache.getIcon(iconId, activity);
                        // A null bitmap leaves the current image in place instead of clearing it.
                        if (iconBitmap != null)
                            iconView.setImageBitmap(iconBitmap);
                    }
                }
            }
        }
    }
}
