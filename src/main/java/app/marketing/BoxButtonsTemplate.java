/*
 * Builds a marketing view with one tappable button for each <button> child of the content tag,
 * added to the root in document order. Each button gets its label and colours from its own
 * attributes. It also gets a ButtonClickListener holding this template, the selectedcolour value,
 * the recoloured background, the activity and the button tag. This view has no icons, so loadIcons
 * does nothing.
 */
package app.marketing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.gui.templates.BaseTemplate;
import za.co.selvevo.connect.itt.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class BoxButtonsTemplate extends BaseTemplate
{
    @Override
    protected final void loadIcons(Activity activity, String iconId)
    {
        //No Icons
    }

    @Override
    public final View createView
    (
        Activity activity, ViewGroup container, XmlTag content
    )
    {

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.marketing_boxbuttons_view, container, false);

        applyAttributes(activity, content, root);

        //Start processing content
        List<XmlTag> buttons = content.getChildren("button");
        // An empty button list returns the root with only what the layout and applyAttributes put
        // there.
        if (buttons.size() > 0)
        {
            for (XmlTag button : buttons)
            {
                ViewGroup buttonView = (ViewGroup)inflater.inflate
                (
                    R.layout.marketing_button_item, container, false
                );

                // Any attribute may be missing. Colours are checked with TextUtils.isEmpty before
                // Color.parseColor, which throws IllegalArgumentException on an unrecognised
                // colour string.
                String backgroundColour = button.getAttribute("backgroundcolour");
                String textString = button.getAttribute("text");
                String textColour = button.getAttribute("textcolour");
                String selectedColourString = button.getAttribute("selectedcolour");

                TextView textView = (TextView)buttonView.findViewById(R.id.textView);
                textView.setText(textString);
                if (!TextUtils.isEmpty(textColour))
                    textView.setTextColor(Color.parseColor(textColour));

                // Assumes the text view's background is a GradientDrawable. It is made this
                // button's own before it is recoloured, and the click listener receives it.
                GradientDrawable bg = (GradientDrawable)textView.getBackground().mutate();

                // With no background colour the button is hollow: a transparent fill and a 1dp
                // outline in the text colour. The outline is invisible when the text colour is
                // empty too.
                if (TextUtils.isEmpty(backgroundColour))
                {
                    bg.setColor(Color.TRANSPARENT);
                    if(!TextUtils.isEmpty(textColour))
                        bg.setStroke(StringUtils.dpToPx(activity, 1), Color.parseColor(textColour));
                    else
                        bg.setStroke(StringUtils.dpToPx(activity, 1), Color.TRANSPARENT);
                }
                else
                {
                    // With a background colour, it fills and outlines the button only when a text
                    // colour is also given; otherwise fill and outline are both transparent.
                    if (!TextUtils.isEmpty(textColour))
                    {
                        bg.setStroke(StringUtils.dpToPx(activity, 1), Color.parseColor(backgroundColour));
                        bg.setColor(Color.parseColor(backgroundColour));
                    }
                    else
                    {
                        bg.setStroke(StringUtils.dpToPx(activity, 1), Color.TRANSPARENT);
                        bg.setColor(Color.TRANSPARENT);
                    }
                }

                // The listener gets the mutated drawable, so any change to bg shows on this button
                // alone.
                textView.setOnClickListener
                (
                    new ButtonClickListener(this, selectedColourString, bg, activity, button)
                );

                root.addView(buttonView);
            }
        }

        return root;

    }
}
