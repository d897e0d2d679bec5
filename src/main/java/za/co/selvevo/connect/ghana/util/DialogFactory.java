package za.co.selvevo.connect.ghana.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import za.co.selvevo.connect.ghana.R;

/**
 * Factory to return relevant {@link Dialog}s
 */
public class DialogFactory {

    private static final String TAG = DialogFactory.class.getSimpleName();
    
    /**
     * Create a dialog that matches the given kind parameter
     *
     * @param activity {@link android.app.Activity} the requesting activity
     * @param kind     int the type of dialog to create
     * @return {@link Dialog} to show to the user, or null for an unknown kind
     */
    public static Dialog createDialog(Activity activity, int kind) {
        Dialog result = null;
        // An unknown kind leaves the result null, so callers must check it.
        FetchMode dialogType = FetchMode.fromKind(kind);
        if (dialogType != null) {
            if (dialogType == FetchMode.FETCH) {
                result = new Dialog(activity, R.style.BusyDialog);
                result.setContentView(R.layout.dialog_fetch);
                result.setCancelable(false);
            } else {
                ProgressDialog progress = new ProgressDialog(activity);
                result = progress;
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The message is set only when the kind supplies a non-empty one.
                if (!StringUtils.isEmpty(dialogType.message)) {
                    progress.setMessage(dialogType.message);
                }
                progress.setCancelable(false);
            }
        }
        return result;
    }

    /**
     * Shows the activity's dialog of the kind; the activity creates it through createDialog.
     */
    public static void show(Activity activity, FetchMode mode) {
        activity.showDialog(mode.kind);
    }

    /**
     * Dismisses the activity's dialog of the kind, if it has one.
     */
    public static void dismiss(Activity activity, FetchMode mode) {
        activity.removeDialog(mode.kind);
    }
}
