/*
 * Builds toasts from the application context, so a toast never holds on to an activity, and keeps
 * the last single toast so the next call can cancel it before showing its own.
 */
package com.xm.ark.base.utils.toast;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {

    private static Toast singleToast;

    private ToastUtils() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }

    /**
     * Shows the text in place of the toast that this method showed before, if it is still up.
     */
    public static void showSingleToast(Context context, String text) {
        if (singleToast != null) {
            singleToast.cancel();
        }
        singleToast = makeText(context, text, Toast.LENGTH_SHORT);
        singleToast.show();
    }
}
