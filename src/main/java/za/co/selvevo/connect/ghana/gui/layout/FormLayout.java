package za.co.selvevo.connect.ghana.gui.layout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.gui.EditorActionHandler;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.controls.InputControl;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * Generates and manages controls for a form based on a list of
 * UI metadata elements.  All controls are managed based on the
 * {@link TemplateElement#getAttribute(String) "key"} of each element, which is
 * saved to the View's {@link R.string#KEY KEY} tag.
 */
public class FormLayout {
	private static final String TAG = FormLayout.class.getSimpleName();
	public final TableLayout tableLayout;
	public final FormListener formListener;
	public final List<FormEntry> entries;
	public final List<FormControl> controls;
	
	/* Our source elements. */
	public List<TemplateElement> templateElements;
	
	public boolean dirty = false;

	/**
	 * Lists start empty. Nothing is registered until buildForm runs.
	 */
	public FormLayout(TableLayout tableLayout, List<TemplateElement> templateElements) {
		this.entries = new ArrayList<FormEntry>();
		this.controls = new ArrayList<FormControl>();
		this.formListener = new FormListener(this);
		this.tableLayout = tableLayout;
		this.templateElements = templateElements;
	}

	/* Moves focus to the next editable field after the focused one.  When the focused
	 * field is the last one, the soft keyboard is hidden and true is returned.
	 */
	public boolean focusNextField(Activity activity) {
		EditText focused = null;
		for(FormEntry entry : entries) {
			View view = entry.view;
			FormControl control = entry.control;
			// Entries without a view, or whose control is disabled or not editable, are skipped.
			// They never take focus and are never the field that passes it on.
			if (view == null || !control.isEnabled() || !control.isEditable())
				continue;
			EditText field = (EditText) view.findViewById(R.id.field);
			if (field == null)
				continue;
			if (field.hasFocus()) {
				focused = field;
				continue;
			}
			if (focused != null) {
				// The focus change is posted to the handler, so it runs after the current editor
				// event returns. False means another field takes over and the keyboard stays up.
				new Handler().post(new FocusNextRunnable(this, field, activity));
				return false;
			}
		}
		// Reached only when the focused field has no eligible field after it. If no field had
		// focus, nothing is hidden and false is returned.
		if (focused != null) {
			((InputMethodManager) focused.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			return true;
		}
		return false;
	}
	
	/**
	 * Tags the view the same way buildForm does, but does not add it to entries or controls. The
	 * lookups below will not find it.
	 */
	public View createView(TemplateElement element, FormControl control, Activity activity, LayoutInflater inflater) {
		View view =  control.createView(activity, tableLayout, inflater);
		if (view != null) {
			view.setTag(R.string.KEY, element.getAttribute("key"));
			view.setTag(R.string.VALUE, element.getAttribute("value"));
			view.setTag(R.string.ORDER, element.getAttribute("order"));
			control.onViewCreated(view);
		}
		return view;
	}
	
	public View findViewByControl(FormControl control) {
		for(FormEntry entry : entries) {
			if (control == entry.control)
				return entry.view;
		}
		return null;
	}
	
	public FormControl findControlByView(View view) {
		// Entries are matched by KEY tag, not by identity. When keys repeat, the first matching
		// entry wins.
		String key = (String)view.getTag(R.string.KEY);
		for(FormEntry entry : entries) {
			if (((String)entry.view.getTag(R.string.KEY)).equals(key))
				return entry.control;
		}
		return null;
	}
	
	public void resetCheckboxes() {
		for(FormEntry entry : entries) {
			View view = entry.view;
			FormControl control = entry.control;
			// Only checkbox views get their VALUE tag reset. Other controls keep theirs.
			if (control.checkbox) {
				view.setTag(R.string.VALUE, "false");
			}
		}
	}

	public void buildForm(Activity activity) {
		if (this.tableLayout != null && this.templateElements != null) {
			LayoutInflater inflater = activity.getLayoutInflater();

			/* Remove all views and reset the data structures first. */
			this.clear();
			
			/* We need to go through all the controls first and get the widest label */
			FormControl previous = null;
			// The width is stored on the table before any control creates its view, so it is in
			// place while each view is built. A zero width leaves the existing tag unchanged.
			int labelWidthPx = this.computeLabelWidth(activity);
			if (labelWidthPx > 0) {
				this.tableLayout.setTag(R.string.LABEL_WIDTH, labelWidthPx);
			}
			
			for (TemplateElement element : templateElements) {
				FormControl control = FormControl.create(element, formListener);
				// Elements with no control or no view are left out of controls, entries and the
				// layout. previous still points at the last built control, so linkNext skips over
				// them.
				if (control != null) {
					View view = control.createView(activity, tableLayout, inflater);
					if (view != null) {
						view.setTag(R.string.KEY, element.getAttribute("key"));
						view.setTag(R.string.VALUE, element.getAttribute("value"));
						view.setTag(R.string.ORDER, element.getAttribute("order"));
						control.onViewCreated(view);
						
						this.controls.add(control);
						this.entries.add(new FormEntry(this, view, control));
	
						// Hidden controls are still registered and linked. They take part in
						// saveState and getForms.
						if (!control.visible) {
							view.setVisibility(View.GONE);
						}
						
						EditText field = (EditText) view.findViewById(R.id.field);
						if(null != field) {
							// Only text-field controls get the editor-action handler that moves to
							// the next field.
							if (control instanceof InputControl) {
								InputControl inputControl = (InputControl)control;
								field.setOnEditorActionListener(new EditorActionHandler(this, field, activity, inputControl));
							}
						}
						
						tableLayout.addView(view);
						if (previous != null) {
							previous.linkNext(view, control);
						}
						previous = control;
					}
				}
			}
		}
	}
	
	public void saveState(Bundle bundle) {
		for(FormEntry entry : entries) {
			View view = entry.view;
			FormControl control = entry.control;
			control.saveState(view, bundle);
		}
	}

	public void restoreState(Bundle bundle) {
		for(FormEntry entry : entries) {
			View view = entry.view;
			FormControl control = entry.control;
			control.restoreState(view, bundle);
		}
	}
	
	/**
	 * dirty and templateElements are left as they are.
	 */
	public void clear() {
		tableLayout.removeAllViews();
		entries.clear();
		controls.clear();
	}

	public void handleResults(String[] keySet, String[] valueSet) {
		for(FormEntry entry : entries) {
			View view = entry.view;
			FormControl control = entry.control;
			control.handleResults(view, keySet, valueSet);
		}
	}

	public Form[] getForms() {
		List<Form> forms = new ArrayList<Form>();
		for(FormEntry entry : entries) {
			View view = entry.view;
			FormControl control = entry.control;
			String key = (String)view.getTag(R.string.KEY);
			String value = control.getValue(view);
			
			// Any checkbox value other than exactly "true", including null, is sent as "false".
			if (control.checkbox) {
				if ("true".equals(value))
					value = "true";
				else
					value = "false";
			}
			
			forms.add(new Form(key, value));
		}
		
		// Forms follow entry order, which is template order minus any skipped elements.
		return forms.toArray(new Form[0]);
	}
	
	public int computeLabelWidth(Activity activity) {
		int maxLabelWidth = 0;
		for (TemplateElement formElement : templateElements) {
			String type = formElement.getAttribute("type");
			// Only these input types count toward the shared label width. Other element types
			// never widen the label column.
			if (	"ALPHA_NUMERIC_TEXTBOX".equals(type) || 
					"NUMERIC_TEXTBOX".equals(type) || 
					"AMOUNT_TEXTBOX".equals(type) || 
					"DROP_DOWN".equals(type) || 
					"PASSWORD".equals(type) ||
					"DATE_PICKER".equals(type)
			) {
				String label = formElement.getAttribute("label");
				if (label != null) {
					// The formatted label is what gets measured.
					label = StringUtils.formatLabel(label);
					int currentLabelWidth = StringUtils.measureTextWidth(activity, label);
					if (currentLabelWidth > maxLabelWidth)
						maxLabelWidth = currentLabelWidth;
				}
			}
		}
		return maxLabelWidth;
	}

	/**
	 * Focuses the control's text field and shows the keyboard for it.
	 */
	public void showKeyboard(FormControl control, InputMethodManager inputMethodManager) {
		View view = findViewByControl(control);
		EditText field = view == null ? null : (EditText) view.findViewById(R.id.field);
		if (field != null) {
			field.requestFocus();
			inputMethodManager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * A form whose element says lockorientation="true" keeps the screen's orientation.
	 */
	public boolean isOrientationLocked() {
		for (TemplateElement element : templateElements) {
			if ("true".equals(element.getAttribute("lockorientation"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Binds each control to the two records picked beside the form (either may be null).
	 */
	public void setRecords(DataRecord left, DataRecord right) {
		for (FormEntry entry : entries) {
			entry.control.bindValuePair(left, right, entry.view);
		}
	}

	/**
	 * The first shown, enabled control that needs a value and has none, or null when the form
	 * can be sent.
	 */
	public View getFocusView() {
		for (FormEntry entry : entries) {
			if (entry.view.getVisibility() == View.VISIBLE && entry.control.isEnabled() && entry.control.requiresValue()
					&& StringUtils.isEmpty(entry.control.getValue(entry.view))) {
				return entry.view;
			}
		}
		return null;
	}

	/**
	 * The screen resumed: each control resumes too.
	 */
	public void refresh() {
		for (FormEntry entry : entries) {
			entry.control.onResume(entry.view);
		}
	}

	/**
	 * What the controls report: a change marks the form dirty; a dynamic update sends the form as
	 * the request named by the control, keyed by the element type, under the control's parent.
	 */
	public static final class FormListener {
		private final FormLayout layout;

		FormListener(FormLayout layout) {
			this.layout = layout;
		}

		public void onFieldChanged(fnb.event.FieldChangeEvent event) {
			layout.dirty = true;
		}

		public void requestDynamicUpdate(String type, String parent, String requestType) {
			((FNBZone) layout.tableLayout.getContext().getApplicationContext())
					.submitForms(requestType, new Key(type), new Parent(parent), layout.getForms());
		}
	}

	static final class FormEntry {
		final View view;
		final FormControl control;

		FormEntry(FormLayout layout, View view, FormControl control) {
			this.view = view;
			this.control = control;
		}
	}

	static final class FocusNextRunnable implements Runnable {
		private final EditText field;

		FocusNextRunnable(FormLayout layout, EditText field, Activity activity) {
			this.field = field;
		}

		@Override
		public void run() {
			field.requestFocus();
		}
	}
}
