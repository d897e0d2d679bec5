package za.co.selvevo.connect.itt.gui.widget.controls;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;

/**
 * Shows errorMsg with a dismiss button. Being cancelable, it also closes on the back key.
 */
public final class ErrorDialog extends Dialog {
    public ErrorDialog(Context context, String errorMsg) {
        super(context, R.style.ErrorWindow);

        setContentView(R.layout.error_dialog);
        final Button dismissButton = (Button) findViewById(R.id.dismiss);
        final TextView errorText = (TextView) findViewById(R.id.content);

        errorText.setText(errorMsg);

        dismissButton.setOnClickListener(new DismissClickListener(this));

        setCancelable(true);
    }
}
