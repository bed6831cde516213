package com.velvonia.app.mgf.util;

import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * OK runs onOk, Cancel only closes the dialog.
     */
    public static void alertMessage(Context context, int titleRes, int messageRes,
                                    DialogInterface.OnClickListener onOk) {
        new TalkDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A message with an OK button. onDismiss may be null.
     */
    public static void alertMessage(Context context, int messageRes, DialogInterface.OnDismissListener onDismiss) {
        new TalkDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .setDismiss(onDismiss)
                .show();
    }

    /**
     * Shows the message with a "don't show again" box, stored per key. Once the user has opted
     * out, onDismiss is called at once with a null dialog instead.
     */
    public static void dontShowAgainDialog(final Context context, String message, String key,
                                           final DialogInterface.OnDismissListener onDismiss) {
        final String prefKey = Pref.KEY_BOOL_DONT_SHOW_AGAIN_PREFIX + key;
        if ((Boolean) Pref.load(context, prefKey, false)) {
            if (onDismiss != null) {
                onDismiss.onDismiss(null);
            }
            return;
        }

        final TalkDialog.Builder builder = new TalkDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setDismiss(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (builder.isDontShowChecked()) {
                            Pref.save(context, prefKey, true);
                        }
                        if (onDismiss != null) {
                            onDismiss.onDismiss(dialog);
                        }
                    }
                });
        builder.setDontShowAgain(true);
        builder.show();
    }
}
