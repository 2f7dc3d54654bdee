/*
 * Wraps a sign-in dialog action and its extras into one sign_in_dialog statistics event and hands
 * it to StatisticsManager, which posts it on a worker thread. The controller is created lazily
 * under a class lock, so concurrent first calls still share one instance.
 */
package com.xm.ark.support.functions.qzxSignInDialog.controller;

import android.content.Context;

import com.xm.ark.statistics.StatisticsManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports what happens in the sign-in dialogs to the back end's statistics.
 */
public class QzxSignInDialogController {

    private static QzxSignInDialogController ins;

    private final Context context;

    private QzxSignInDialogController(Context context) {
        this.context = context;
    }

    public static synchronized QzxSignInDialogController getIns(Context context) {
        if (ins == null) {
            // Only the application context is kept, so the singleton holds no activity; the
            // contexts of later calls are ignored.
            ins = new QzxSignInDialogController(context.getApplicationContext());
        }
        return ins;
    }

    public void requestQzxStatistics(String action, JSONObject extras) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("action", action);
        properties.put("extras", extras);
        StatisticsManager.getInstance(context).uploadEvent("sign_in_dialog", new JSONObject(properties));
    }
}
