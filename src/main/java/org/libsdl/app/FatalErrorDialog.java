/*
 * Builds an alert that shows the fatal error text and whose one button tells the game to exit at
 * once.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Fatal error dialog.
 */
public class FatalErrorDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The ${EMAIL} placeholder in the localized text is replaced with the support contact
        // address before it is shown.
        builder.setMessage(SDLActivity.getContext().getFatalErrorText().
                replace("${EMAIL}", "support@studio.example"))
                .setPositiveButton(SDLActivity.getContext().getOkText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SDLActivity.miscCommand("DIE_IMMEDIATELY");
                    }
                });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't dismiss it, so the message can't be skipped by tapping
        // past it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
