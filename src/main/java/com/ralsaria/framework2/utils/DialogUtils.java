package com.ralsaria.framework2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtils {

    /**
     * Asks where the photo comes from: item 0 takes a picture, item 1 picks one from the gallery.
     */
    public static void uploadPhotoDialog(Context context, DialogInterface.OnClickListener listener) {
        // The dialog can be cancelled without a choice, and the listener is not called then.
        new AlertDialog.Builder(context)
                .setTitle("上传头像")
                .setItems(new String[]{"拍照", "从相册选择"}, listener)
                .show();
    }

    /**
     * A list of items; the listener gets the index of the chosen one.
     */
    public static void commonHasItemsDialog(Context context, String title, String[] items,
                                            DialogInterface.OnClickListener listener) {
        // The index passed to the listener is the item's place in items; choosing an item closes
        // the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    /**
     * Shows the view; the positive button fires the listener, the negative one only closes.
     */
    public static void showViewDialog(Context context, String title, View view,
                                      DialogInterface.OnClickListener listener) {
        // Either button closes the dialog, so anything typed into the view must be read in the
        // listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", null)
                .show();
    }
}
