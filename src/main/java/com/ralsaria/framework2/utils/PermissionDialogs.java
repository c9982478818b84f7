package com.ralsaria.framework2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PermissionDialogs {

    /**
     * Tells why a permission is asked; the positive button proceeds, the negative one only closes.
     */
    public static void showRationaleDialog(Context context, int messageResId,
                                           DialogInterface.OnClickListener onProceed) {
        // Not cancellable, so the user must pick a button; cancel only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onProceed)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
