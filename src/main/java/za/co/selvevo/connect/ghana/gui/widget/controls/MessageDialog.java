/*
 * Builds an error dialog in the ErrorWindow style from the error_dialog layout, writing the
 * message into its content view and closing it through DismissClickListener.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;

/**
 * Shows errorMsg with a dismiss button. Being cancelable, it also closes on the back key.
 */
public final class MessageDialog extends Dialog {
    public MessageDialog(Context context, String errorMsg) {
        super(context, R.style.ErrorWindow);

        // The content view must be set before the lookups below, or they find no views.
        setContentView(R.layout.error_dialog);
        final Button dismissButton = (Button) findViewById(R.id.dismiss);
        final TextView errorText = (TextView) findViewById(R.id.content);

        errorText.setText(errorMsg);

        dismissButton.setOnClickListener(new DismissClickListener(this));

        setCancelable(true);
    }

    /**
     * Static, so it holds only the dialog it is given and no hidden outer reference.
     */
    static final class DismissClickListener implements View.OnClickListener {
        private final Dialog dialog;

        DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }
}
