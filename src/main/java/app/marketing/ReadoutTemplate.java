/*
 * Builds a two-label marketing readout. After applyAttributes runs on the root, label1 and label2
 * from the content tag go into the two text views of the readout layout. One textcolour value
 * colours both labels; without it they keep the layout's colours. This view has no icons, so
 * loadIcons does nothing.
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

public final class ReadoutTemplate extends BaseTemplate
{

    @Override
    protected final void loadIcons(Activity activity, String iconId)
    {

        //Not required

    }

    @Override
    public final View createView
    (
        Activity activity, ViewGroup container, XmlTag content
    )
    {

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.marketing_readout_view, container, false);

        applyAttributes(activity, content, root);

        //Start processing content
        String textColour = content.getAttribute("textcolour");

        TextView label1View = (TextView)root.findViewById(R.id.label1);
        label1View.setText(content.getAttribute("label1"));
        // The same colour string is parsed once for each label. For example, textcolour #00FF00
        // makes both labels green, and an empty value leaves both unchanged.
        if (!TextUtils.isEmpty(textColour))
            label1View.setTextColor(Color.parseColor(textColour));

        TextView label2View = (TextView)root.findViewById(R.id.label2);
        label2View.setText(content.getAttribute("label2"));
        if (!TextUtils.isEmpty(textColour))
            label2View.setTextColor(Color.parseColor(textColour));

        return root;

    }

}
