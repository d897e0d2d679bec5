/*
 * Turns a FINGERPRINT template element into a tappable row that opens a dialog and runs
 * fingerprint authentication. The authenticator is configured in createView with the fingerprint
 * key and challenge. A tap, or autoPopup on resume, leads to showDialog and then
 * startAuthentication. The authenticator's callbacks decide what follows: success stores the
 * result on the view's tags and submits the form with successUiId, a retry shows the try-again
 * text and restarts after 500 ms, an error cancels, and an invalid key submits invalidKeyUiId.
 * Closing the dialog or pausing cancels authentication. createView must run first, because it sets
 * the activity, authenticator and view used everywhere else.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fnb.fingerprint.DefaultFingerprintAuthenticator;
import fnb.fingerprint.FingerprintAuthenticator;
import fnb.fingerprint.FingerprintCallback;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.util.StringUtils;

public final class FingerprintControl extends FormControl implements DialogInterface.OnDismissListener, View.OnClickListener, FingerprintCallback {
    private static final String TAG = FingerprintControl.class.getSimpleName();
    private final String label;
    private final String successUiId;
    private final String parentId;
    private final String instruction;
    private final String title;
    private final String tryAgainMessage;
    private final String fingerprintKey;
    private final String challenge;
    private final String invalidKeyUiId;
    private final boolean autoPopup;
    private FingerprintAuthenticator authenticator;
    private AlertDialog fingerprintDialog;
    private ZoneActivity activity;
    private View view;

    private FingerprintControl(Template.TemplateElement modelData, String label, String fingerprintKey, String challenge, String autoPopup, String successUiId, String parentId, String instruction, String title, String tryAgainMessage, String invalidKeyUiId) {
        super(modelData, false, false);
        this.label = label;
        this.successUiId = successUiId;
        this.parentId = parentId;
        this.instruction = instruction;
        this.title = title;
        this.tryAgainMessage = tryAgainMessage;
        this.fingerprintKey = fingerprintKey;
        this.challenge = challenge;
        this.invalidKeyUiId = invalidKeyUiId;
        // Only the exact text "true" turns automatic popup on.
        this.autoPopup =  "true".equals(autoPopup);
    }

    public static FingerprintControl create(Template.TemplateElement modelMap) {
        if (modelMap == null){
            return null;
        }
        String type                 = modelMap.getAttribute("type");
        String label                = modelMap.getAttribute("label");
        String autoPopup            = modelMap.getAttribute("autopopup");
        String successUiId          = modelMap.getAttribute("successuiid");
        String parentId             = modelMap.getAttribute("parent");
        String instruction          = modelMap.getAttribute("instruction");
        String title                = modelMap.getAttribute("title");
        String tryAgainMessage      = modelMap.getAttribute("tryagainmessage");
        String fingerprintKey       = modelMap.getAttribute("fingerprintkey");
        String invalidKeyUiId       = modelMap.getAttribute("invalidkeyuiid");
        String challenge            = modelMap.getAttribute("challenge");
        // All attributes are read before the type is checked; the type attribute must be present,
        // because equals is called on it.
        return type.equals("FINGERPRINT") ? new FingerprintControl(modelMap, label, fingerprintKey, challenge, autoPopup, successUiId, parentId, instruction, title, tryAgainMessage, invalidKeyUiId) : null;
    }

    /**
     * starts fingerprinting
     */
    void startAuthentication() {
        // Requires createView to have set the authenticator and activity.
        authenticator.authenticate(activity, this);
    }

    /**
     * builds and shows a dialog using the values defined in the modelmap
     * it then proceeds to start the fingerprinting
     */
    private void showDialog() {
        // Closing any open dialog first means at most one dialog is kept.
        dismissDialog();

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, R.style.FingerprintDialog);

        // The Cancel button only closes the dialog; closing it calls onDismiss, which stops
        // authentication.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setOnDismissListener(this);
        final View fingerprintDialogView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_fingerprint, null, false);
        ((TextView) fingerprintDialogView.findViewById(R.id.label)).setText(instruction);
        builder.setView(fingerprintDialogView);
        // The dialog cannot be cancelled by the back button, only by Cancel or by code.
        builder.setCancelable(false);
        fingerprintDialog = builder.setTitle(title).create();
        fingerprintDialog.show();
        // Authentication starts only after the dialog is visible.
        startAuthentication();
    }

    /**
     * stop the fingerprinting and remove the dialog from view
     */
    private void cancelDialog() {
        authenticator.cancel();
        // Closing the dialog triggers onDismiss, which calls back into this method; on that second
        // pass no dialog is showing, so only cancel repeats.
        dismissDialog();
    }


    private void dismissDialog() {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            // Clearing the field lets showDialog build a new dialog and tells onResume that none
            // is open.
            fingerprintDialog = null;
        }
    }

    @Override
    public View createView(Activity activity,
                   ViewGroup parent,
                   LayoutInflater layoutInflater) {
        // The hosting activity must be a ZoneActivity, because submitForm is called on it.
        this.activity = (ZoneActivity) activity;
        authenticator = new DefaultFingerprintAuthenticator();
        authenticator.configure(fingerprintKey, challenge);
        final View view = layoutInflater.inflate(R.layout.control_fingerprint, parent, false);
        final TextView labelView = (TextView)view.findViewById(R.id.label);
        labelView.setText(label);
        // Tapping anywhere on the row opens the dialog.
        view.setOnClickListener(this);
        this.view = view;
        return view;
    }

    @Override
    public void clearSpacing(View view) {
        view.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onAuthenticated(String fingerPrint) {
        // Closing the dialog also cancels the finished authentication through onDismiss.
        dismissDialog();
        view.setTag(R.string.KEY, key);
        // The fingerprint result becomes this field's value before the form is submitted to
        // successUiId under parentId.
        view.setTag(R.string.VALUE, fingerPrint);
        activity.submitForm(successUiId, parentId);
    }

    @Override
    public void onPause(View view) {
        cancelDialog();
    }

    @Override
    public void setDefaultValue(View view, String defaultValue) {}

    @Override
    public void onResume(View view) {
        // A dialog left open across a pause has its authentication restarted. Otherwise autoPopup
        // opens a dialog only when the authenticator reports fingerprint support; the
        // authenticator null check covers a resume that comes before createView.
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            authenticator.cancel();
            authenticator.authenticate(activity, this);
        } else if (autoPopup && authenticator != null) {
            final boolean authenticationAvailable = authenticator.isAvailable(activity);
            if (authenticationAvailable){
                showDialog();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cancelDialog();
    }

    @Override
    public void onClick(View v) {
        showDialog();
    }

    @Override
    public void onRetry() {
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            // The try-again message replaces the instruction in the same label.
            final TextView labelView = (TextView) fingerprintDialog.findViewById(R.id.label);
            labelView.setText(tryAgainMessage);
        }
        // The current attempt is stopped, and a new one starts 500 ms later on the view's thread.
        // Without a view, the new attempt starts at once.
        authenticator.cancel();
        if (view != null){
            view.postDelayed(new FingerprintRetryTask(this), 500);
        } else {
            startAuthentication();
        }

    }

    @Override
    public void onError() {
        cancelDialog();
    }

    @Override
    public void onInvalidKey() {
        /*
         * invalid key has been used
         */
        if (StringUtils.isNotEmpty(invalidKeyUiId)){
            activity.submitForm(invalidKeyUiId, parentId);
        }
    }

    // the next attempt after a failed one
    static final class FingerprintRetryTask implements Runnable {
        private final FingerprintControl control;

        FingerprintRetryTask(FingerprintControl control) {
            this.control = control;
        }

        @Override
        public void run() {
            control.startAuthentication();
        }
    }
}
