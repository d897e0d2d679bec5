/*
 * Builds a one-paragraph marketing view. It inflates the paragraph layout, runs applyAttributes on
 * the content tag, then puts the text attribute into one text view, coloured by textcolour when
 * given. This view has no icons, so loadIcons does nothing.
 */
package app.marketing;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.gui.templates.BaseTemplate;
import za.co.selvevo.connect.itt.net.packets.XmlTag;

public final class ParagraphTemplate extends BaseTemplate
{

    @Override
    public final View createView
    (
        Activity activity, ViewGroup container, XmlTag content
    )
    {

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.marketing_paragraph_view, container, false);

        applyAttributes(activity, content, root);

        //Start processing content
        String textColour = content.getAttribute("textcolour");
        TextView textView = (TextView)root.findViewById(R.id.text);
        textView.setText(content.getAttribute("text"));
        // An empty or missing textcolour keeps the layout's default colour. A non-empty colour
        // that cannot be parsed makes Color.parseColor throw.
        if (!TextUtils.isEmpty(textColour))
            textView.setTextColor(Color.parseColor(textColour));

        return root;

    }

    @Override
    protected final void loadIcons(Activity activity, String iconId)
    {

        //Not required

    }
}
