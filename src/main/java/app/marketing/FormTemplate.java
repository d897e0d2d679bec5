/*
 * Builds a marketing form view. The header text comes from label1, and one optional colour is
 * shared by the header text and the line under it. A table form is made from the <formcontrol>
 * children: each child is wrapped as a Template.TemplateElement and passed to a FormLayoutManager,
 * which builds the rows. setValues later passes name and value arrays to that same manager.
 */
package app.marketing;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.entity.Template;
import za.co.selvevo.connect.itt.gui.layout.FormLayoutManager;
import za.co.selvevo.connect.itt.gui.templates.BaseTemplate;
import za.co.selvevo.connect.itt.net.packets.XmlTag;

public final class FormTemplate extends BaseTemplate
{

    /**
     * Set only when createView finds at least one formcontrol. Until then it is null, so setValues
     * needs a createView call that built a form first.
     */
    private FormLayoutManager formLayout;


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
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.marketing_form_view, container, false);

        applyAttributes(activity, content, root);
        TextView headerView = (TextView)root.findViewById(R.id.header);
        View lineView = root.findViewById(R.id.header_line);
        headerView.setText(content.getAttribute("label1"));
        String textColour = content.getAttribute("textcolour");
        if (!TextUtils.isEmpty(textColour))
        {
            // Parsed once so the header text and its line get the same colour.
            int colour = Color.parseColor(textColour);
            headerView.setTextColor(colour);
            lineView.setBackgroundColor(colour);
        }

        List<XmlTag> formcontrols = content.getChildren("formcontrol");
        if (formcontrols.size() > 0)
        {
            List<Template.TemplateElement> elements = new ArrayList<Template.TemplateElement>();
            for (XmlTag formControl : formcontrols)
                elements.add(new Template.TemplateElement(formControl));

            // The rows go into the TableLayout with id form inside root, not into container.
            formLayout = new FormLayoutManager((TableLayout)root.findViewById(R.id.form), elements);
            formLayout.buildForm(activity);

        }

        return root;

    }

    @Override
    public final void setValues(String[] names, String[] values)
    {
        // The names and values arrays are passed unchanged, so how they are matched to controls is
        // decided by FormLayoutManager.
        formLayout.handleResults(names, values);
    }
}
