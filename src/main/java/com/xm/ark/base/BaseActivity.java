/*
 * Keeps one progress dialog per activity, built on the first showDialog and reused after; it
 * cannot be cancelled by the user, so hideDialog is the way to close it.
 */
package com.xm.ark.base;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * The SDK's activities: each can show a loading dialog over its content.
 */
public class BaseActivity extends Activity {

    private Dialog loadingDialog;

    public void showDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        // A dialog shown over a finishing activity has no live window to attach to, so the dialog
        // is shown only while the activity is not finishing.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
