/*
 * Shows a modal yes/no dialog and reports the answer through a callback. The constructor builds
 * and shows the dialog at once. Each button passes the stored request code, a fixed result code
 * and the caller's bundle to the callback unchanged, so one callback can tell several dialogs
 * apart by request code.
 */
package it.fenbetra.mycars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ConfirmDialog {

    public interface DialogCallback {
        void onResult(int requestCode, int resultCode, Bundle arguments);
    }

    private DialogCallback callback;
    private int requestCode;

    public ConfirmDialog(
            Context context,
            DialogCallback callback,
            String title,
            String message,
            int requestCode,
            Bundle arguments) {
        this.callback = callback;
        this.requestCode = requestCode;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so back presses or outside taps do not dismiss it and
        // the callback fires only from one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        // Labels are the localized yes and no strings in upper case, and the lambdas capture the
        // bundle so it is returned exactly as given.
        builder.setPositiveButton(context.getString(R.string.yes).toUpperCase(), (dialog, which) -> onPositiveClicked(arguments, dialog, which));
        builder.setNegativeButton(context.getString(R.string.no).toUpperCase(), (dialog, which) -> onNegativeClicked(arguments, dialog, which));
        builder.create().show();
    }

    // Result code 10: positive answer
    private void onPositiveClicked(Bundle arguments, DialogInterface dialog, int which) {
        callback.onResult(requestCode, 10, arguments);
    }

    // Result code 11: negative answer
    private void onNegativeClicked(Bundle arguments, DialogInterface dialog, int which) {
        callback.onResult(requestCode, 11, arguments);
    }

}
