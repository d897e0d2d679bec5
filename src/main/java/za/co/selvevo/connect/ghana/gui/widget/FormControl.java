/*
 * Builds a form control from one template element and carries the element's attributes as public
 * fields for the form layout to read. create picks a subclass from the type attribute and only
 * then sets the listener; isValid and prepare answer for an element before any control exists. A
 * control's value lives in its view's VALUE tag, which getValue reads and restoreState writes, and
 * saveState and restoreState carry that value through a Bundle under "form-" plus the key. Most
 * hooks do nothing here, so a subclass changes behaviour only by overriding them.
 */
package za.co.selvevo.connect.ghana.gui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.layout.FormLayout.FormListener;
import za.co.selvevo.connect.ghana.gui.widget.controls.AmountTextControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.CheckBoxControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.DatePickerControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.DropDownControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.FingerprintControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.FingerprintPairKeyControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.ImageControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.ToggleControl;
import za.co.selvevo.connect.ghana.gui.widget.map.MapPickerWidget;
import fnb.event.FieldChangeEvent;

/**
 * A control of a template's form: one "formcontrol" (or "control") element, made by
 * {@link #create} from its "type". The form layout tags its view with KEY, VALUE and ORDER and
 * reads the value back from the VALUE tag. The hooks below do nothing unless a control does.
 */
public abstract class FormControl {

    /**
     * Names the control's Bundle entry; fieldName holds the same string.
     */
    public final String key;
    public final String fieldName;
    public FormListener listener;
    public final boolean autoSubmit;
    public final boolean visible;
    public final boolean checkbox;
    public final boolean usesLabelWidth;
    /**
     * Fixed at true for every control, whereas usesLabelWidth comes from each subclass.
     */
    public final boolean labelWidthEnabled = true;
    public final boolean selectSubmit;
    public final String valueKey, matchKey, matchValue, changeKey, changeMatchKey, changeMatchValue, defaultValue;
    public final String entityField, entityValue, secondaryField, secondaryValue;
    public final String leftField, leftValue, rightField, rightValue;
    private final Template.TemplateElement element;

    /**
     * Reads each attribute once, at construction; later changes to the element reach only
     * isEnabled, which reads its attribute on every call.
     */
    protected FormControl(Template.TemplateElement element, boolean usesLabelWidth, boolean selectable) {
        this.element = element;
        this.key = element.getAttribute("key");
        this.fieldName = key;
        this.usesLabelWidth = usesLabelWidth;
        // Only the exact text "true" switches autosubmit and selectsubmit on, so an absent
        // attribute means off; visible is the other way round, on unless the text is exactly
        // "false".
        this.autoSubmit = "true".equals(element.getAttribute("autosubmit"));
        this.visible = !"false".equals(element.getAttribute("visible"));
        this.selectSubmit = "true".equals(element.getAttribute("selectsubmit"));
        // a select-submit row is sent "true" when it was picked and "false" otherwise, as a check box
        this.checkbox = "CHECKBOX".equals(element.getAttribute("type")) || selectSubmit;
        this.valueKey = element.getAttribute("valuekey");
        this.matchKey = element.getAttribute("matchkey");
        this.matchValue = element.getAttribute("matchvalue");
        this.changeKey = element.getAttribute("changekey");
        this.changeMatchKey = element.getAttribute("changematchkey");
        this.changeMatchValue = element.getAttribute("changematchvalue");
        this.defaultValue = element.getAttribute("defaultvalue");
        this.entityField = element.getAttribute("entityfield");
        this.entityValue = element.getAttribute("entityvalue");
        this.secondaryField = element.getAttribute("secondaryfield");
        this.secondaryValue = element.getAttribute("secondaryvalue");
        this.leftField = element.getAttribute("leftfield");
        this.leftValue = element.getAttribute("leftvalue");
        this.rightField = element.getAttribute("rightfield");
        this.rightValue = element.getAttribute("rightvalue");
    }

    /**
     * The control for the element's type, or null for a type with no control.
     */
    public static FormControl create(Template.TemplateElement element, FormListener listener) {
        // String.valueOf turns a null type into the text "null", which falls to the default case
        // and gives no control, where a switch on a null String would throw NullPointerException.
        final String type = String.valueOf(element.getAttribute("type"));
        final FormControl control;
        // Matching is exact and case-sensitive: "checkbox" in lower case gives null.
        switch (type) {
            case "AMOUNT_TEXTBOX": control = AmountTextControl.create(element); break;
            case "CHECKBOX": control = CheckBoxControl.create(element); break;
            case "TOGGLE": control = ToggleControl.create(element); break;
            case "DATE_PICKER": control = DatePickerControl.create(element); break;
            case "DROP_DOWN": control = DropDownControl.create(element); break;
            case "FINGERPRINT": control = FingerprintControl.create(element); break;
            case "FINGERPRINT_PAIR_KEY": control = FingerprintPairKeyControl.create(element); break;
            case "IMAGE": control = ImageControl.create(element); break;
            case "MAP_PICKER": control = MapPickerWidget.create(element); break;
            default: control = null;
        }
        // The listener is set only after the factory returns, so it is still null while a control
        // is being built.
        if (control != null) {
            control.listener = listener;
        }
        return control;
    }

    /**
     * Whether the element's control can be shown now: an image control's images must be at hand.
     */
    public static boolean isValid(Context context, Template.TemplateElement element) {
        // The || stops at the first true, so ImageControl's lookup runs only for IMAGE elements.
        return !"IMAGE".equals(element.getAttribute("type")) || ImageControl.imagesAvailable(context, element);
    }

    /**
     * Readies what the element's control needs before it is shown: an image control's images.
     */
    public static void prepare(Context context, Template.TemplateElement element) {
        if ("IMAGE".equals(element.getAttribute("type"))) {
            ImageControl.preloadImages(context, element);
        }
    }

    public abstract View createView(Activity activity, ViewGroup parent, LayoutInflater inflater);

    /**
     * The value sent for the control: its view's VALUE tag as text.
     */
    public String getValue(View view) {
        // Any tag object counts, turned to text; no tag gives null rather than an empty string.
        final Object value = view.getTag(R.string.VALUE);
        return value == null ? null : value.toString();
    }

    public boolean isEnabled() {
        // Enabled unless the text is exactly "false"; read afresh on each call.
        return !"false".equals(element.getAttribute("enabled"));
    }

    public boolean isEditable() {
        // False here, so requiresValue is false too; a subclass that overrides isEditable makes
        // its value required as well unless it also overrides requiresValue.
        return false;
    }

    /**
     * Whether an empty value keeps the form from being sent: a field that is typed into must be
     * filled in.
     */
    public boolean requiresValue() {
        return isEditable();
    }

    public boolean isVisible() {
        return visible;
    }

    public void linkNext(View view, FormControl next) {
        // Only forwards to setLinkedControl, which does nothing here, so linking takes effect only
        // in a control that overrides it.
        setLinkedControl(view, next);
    }

    public void saveState(View view, Bundle bundle) {
        // Entries are keyed by "form-" plus key, so two controls with the same key overwrite one
        // another, and a null value is stored but skipped on restore.
        bundle.putString("form-" + key, getValue(view));
    }

    public void restoreState(View view, Bundle bundle) {
        final String value = bundle.getString("form-" + key);
        // Nothing saved for this key leaves the view as it is.
        if (value != null) {
            // The tag is set before setValue so getValue returns the saved value even for a
            // control whose setValue does nothing.
            view.setTag(R.string.VALUE, value);
            setValue(view, value);
        }
    }

    public void handleResults(View view, String[] keys, String[] values) {
        // Results go straight to refreshData, which does nothing unless overridden.
        refreshData(view, keys, values);
    }

    /**
     * Each hook is handed the view, since the base class keeps no reference to it.
     */
    public void onViewCreated(View view) {}
    public void setValue(View view, String value) {}
    public void bindValuePair(DataRecord value, DataRecord change, View view) {}
    public void setLinkedControl(View view, FormControl linked) {}
    public FormControl getLinkedControl() { return null; }
    public void refreshData(View view, String[] keys, String[] values) {}
    public void onPause(View view) {}
    public void onResume(View view) {}
    public void releaseView(View view) {}
    // the hooks below have no caller in the form layout; their controls keep them
    public void clearPadding(View view) {}
    public void clearSpacing(View view) {}
    public void resetLayoutParams(View view) {}
    public void applyValueText(View view, String value) {}
    public void bindEvent(FieldChangeEvent event, View view) {}
    public void bindValues(DataRecord record, View view) {}
    public void bindRangeValues(DataRecord record, View view) {}
    public void bindLabelValue(DataRecord record, View view) {}
    public void applyPrimaryFilter(DataRecord record, View view) {}
    public void applySecondaryFilter(DataRecord record, View view) {}
    public void updateFromData(DataRecord record, View view) {}
    public void setDisplayingControl(View view, FormControl control) {}
    public void setDefaultValue(View view, String value) {}
    public void onParentAttached(View view, FormControl parent) {}
    public void onItemBound(DataRecord record, View view) {}
    public void onItemUnbound(DataRecord record, View view) {}
    public void onItemRecycled(DataRecord record, View view) {}
    /**
     * Defaults of no pending work and not selectable, for any control that doesn't override them.
     */
    public boolean hasPendingWork() { return false; }
    public boolean isSelectable() { return false; }
}
