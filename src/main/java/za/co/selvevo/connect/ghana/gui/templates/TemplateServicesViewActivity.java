/*
 * Shows a service form built from the template. onCreate turns the formcontrol elements into a
 * FormLayout with an instruction web view above it. onResume loads the instruction text or hides
 * the header, refreshes the form and reapplies the saved scroll offset. Clicks on a control save
 * the scroll offset and show the keyboard for inputs; for select-submit controls, they also reset
 * the checkboxes, mark the control and submit the template's selectsubmit action. getForms returns
 * the form's values, preceded by one RSA signature per signinginput element.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TableLayout;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fnb.security.KeyPairProvider;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.layout.FormLayout;
import za.co.selvevo.connect.ghana.gui.util.ListPositionState;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.ServicesScrollView;
import za.co.selvevo.connect.ghana.gui.widget.controls.InputControl;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class TemplateServicesViewActivity extends ZoneActivity {

	private static final String TAG = TemplateServicesViewActivity.class.getSimpleName();

    private WebView instructionView;

    private FormLayout formLayout;

    private ListPositionState scrollState = new ListPositionState();

    /**
     * Signs the data's bytes, in the platform default charset, with SHA1withRSA using a
     * PKCS#8-encoded private key. It returns the signature as Base64 without line breaks. Any
     * failure, such as a malformed key or null data, returns null.
     */
    private static String signWithRsa(String data, byte[] privateKey) {
        String data64 = null;
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKeyObj = keyFactory.generatePrivate(spec);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKeyObj);
            signature.update(data.getBytes());
            byte[] signData = signature.sign();
            data64 = Base64.encodeToString(signData, Base64.NO_WRAP);
        }
        catch (Throwable t) {
        }
        return data64;
    }

    @Override
    protected final void onListUpdated(String[] types, String[] parents) {
        // The form layout receives the list results after the base class has handled them.
        super.onListUpdated(types, parents);
        if (formLayout != null) {
            formLayout.handleResults(types, parents);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.zone_template_services_view;
    }

    @Override
    protected final boolean hasDrawer() {
        return true;
    }

    @Override
    protected final boolean hasMenu() {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity() {
        return this;
    }

    /**
     * For each signinginput element, the value attribute is signed with the key pair provider's
     * private key and sent under the key attribute. For example, two such elements and three
     * controls give five forms, signatures first. A failed signature still adds its form, with a
     * null value.
     */
    @Override
    protected final Form[] getForms() {
        List<Form> signatureForms;
        if(template != null) {
            signatureForms = new ArrayList<Form>();
            for(TemplateElement inputTemplate : template.getElements("signinginput")) {
                String key = inputTemplate.getAttribute("key");
                String inputValue = inputTemplate.getAttribute("value");
                String inputSignature = signWithRsa(inputValue, KeyPairProvider.getInstance(TemplateServicesViewActivity.this).getPrivateKey(TemplateServicesViewActivity.this));
                signatureForms.add(new Form(key, inputSignature));
            }
        }
        else {
            signatureForms = new ArrayList<Form>();
        }
        if (signatureForms.size() > 0) {
            Form[] controlForms = formLayout.getForms();
            for(Form controlForm : controlForms) {
                signatureForms.add(controlForm);
            }
            return signatureForms.toArray(new Form[0]);
        } else {
            return formLayout.getForms();
        }
    }

    @Override
    public void onClick(View view) {
        // The right icon button goes straight to the base class. Any other click is first traced
        // to a control view, either the view itself or its parent.
        if (view.getId() == R.id.righticonbutton) {
            super.onClick(view);
        }
        else {
            View controlView;
            if (view.getId() == R.id.control) {
                controlView = view;
            }
            else {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof View) {
                    controlView = (View) parent;
                }
                else {
                    controlView = view;
                }
            }
            if (controlView.getId() == R.id.control) {
                FormControl control = formLayout.findControlByView(controlView);
                if (control != null) {
                    // Select-submit clears the checkboxes, marks this control's VALUE tag "true",
                    // and then submits the selectsubmit action at once.
                    if (control.selectSubmit) {
                        formLayout.resetCheckboxes();
                        controlView.setTag(R.string.VALUE, "true");
                        submitForm(template.getValueOr("selectsubmit", "uiid", ""), template.getValueOr("selectsubmit", "parent", ""));
                    }
                    if (control instanceof InputControl) {
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        formLayout.showKeyboard(control, inputMethodManager);
                    }
                }
                ServicesScrollView scrollView = (ServicesScrollView) findViewById(R.id.scroll);
                if (scrollView != null) {
                    // Only the vertical offset is saved, with -1 as the position.
                    scrollState.save(-1, scrollView.getScrollY());
                }
            }
            else {
                // A click that is not on a control clears the saved scroll before the base class
                // handles it.
                scrollState.clear();
                super.onClick(view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(template != null) {
            // The scroll state becomes the position the template handler keeps for this template
            // id. onResume then applies it as the initial scroll.
            scrollState = ((FNBZone) getApplication()).getTemplateHandler().getListPosition(template.id);
            instructionView = (WebView) findViewById(R.id.instruction);
            formLayout = new FormLayout((TableLayout) findViewById(R.id.form), Arrays.asList(template.getElements("formcontrol")));
            StringUtils.configureWebView(instructionView);
            formLayout.buildForm(this);
            // A form that asks for a locked orientation keeps the current portrait or landscape,
            // still allowing its sensor-flipped variant. Other orientation values leave the
            // orientation unlocked.
            if (formLayout.isOrientationLocked()) {
                // lock to current orientation
                switch(getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    }
                    case Configuration.ORIENTATION_LANDSCAPE: {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors while clearing the form are ignored so that teardown completes.
        try {
            if(formLayout != null) {
                formLayout.clear();
            }
        }
        catch (Throwable ignore) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (formLayout != null) {
            // The bundle goes to the form layout, which restores its controls.
            formLayout.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(template != null) {
            //instruction text
            String instructionString = template.getValueOr("instruction", "text", "");
            if (!StringUtils.isEmpty(instructionString)) {
                WebViewUtils.loadContent(instructionView, instructionString);
            }
            else {
                View header = findViewById(R.id.header);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
            }
        }
        if (formLayout != null) {
            formLayout.refresh();
        }
        ServicesScrollView scrollView = (ServicesScrollView) findViewById(R.id.scroll);
        // The offset comes from scrollState, which is loaded in onCreate or saved on control
        // clicks.
        final int scrollY = scrollState.getTop();
        if (scrollView != null)
            scrollView.setInitialScroll(scrollY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (formLayout != null) {
            // The form writes its state before the base class saves its own.
            formLayout.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }
}
