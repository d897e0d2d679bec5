package za.co.selvevo.connect.ghana.gui.widget;

import android.content.Context;

import za.co.selvevo.connect.ghana.entity.Template;

/**
 * A control of a template's form.
 */
public abstract class FormControl {

    /**
     * Whether the element's control can be shown now.
     */
    public static boolean isValid(Context context, Template.TemplateElement element) {
        return true;
    }

    /**
     * Readies what the element's control needs before it is shown.
     */
    public static void prepare(Context context, Template.TemplateElement element) {
    }
}
