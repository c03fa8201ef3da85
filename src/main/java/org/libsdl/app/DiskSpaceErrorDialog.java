package org.libsdl.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/*
 * Error dialog for low disk space
 */
public class DiskSpaceErrorDialog extends DialogFragment {
    /**
     * The only button retries the asset sync, and tapping outside doesn't close the dialog, so
     * retrying is the one way on.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(SDLActivity.getContext().getInstallDiskSpaceErrorText())
                .setPositiveButton(SDLActivity.getContext().getRetryText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Just retry.
                        SDLActivity.getContext().syncAssets();
                    }
                });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
