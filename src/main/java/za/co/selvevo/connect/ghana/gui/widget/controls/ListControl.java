package za.co.selvevo.connect.ghana.gui.widget.controls;

import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;

/**
 * A control that shows a list's rows; a toggle linked to one takes the list's row background.
 * No form control of this program is one.
 */
public abstract class ListControl extends FormControl {

    protected ListControl(Template.TemplateElement element) {
        super(element, false, true);
    }
}
