/*
 * Sends sign-in requests through BackendClient and turns each answer into an EventBus event, so
 * subscribers hear about it on the worker thread the request ran on unless their thread mode says
 * otherwise. Each call yields exactly one event, a success or a failed one, and the context given
 * to getIns is ignored.
 */
package com.xm.ark.support.functions.zjtxSignInDialog.controller;

import android.content.Context;

import com.xm.ark.base.net.BackendClient;
import com.xm.ark.support.functions.zjtxSignInDialog.event.ZjtxSignInDataEvent;
import com.xm.ark.support.functions.zjtxSignInDialog.event.ZjtxSignInShowAdEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Asks the back end for the sign-in dialog; the answers are posted as EventBus events.
 */
public class ZjtxSignInDialogController {

    private static final ZjtxSignInDialogController ins = new ZjtxSignInDialogController();

    public static ZjtxSignInDialogController getIns(Context context) {
        return ins;
    }

    /**
     * Doubles the day's reward: answered by a {@link ZjtxSignInDataEvent}.
     */
    public void postDouble() {
        // Any non-null data, even an empty object, counts as doubled; the null of a failed or
        // refused request gives FAILED.
        BackendClient.post("/sign-in/double", new JSONObject(), data -> EventBus.getDefault().post(
                new ZjtxSignInDataEvent(data != null ? ZjtxSignInDataEvent.DOUBLED : ZjtxSignInDataEvent.FAILED)));
    }

    /**
     * Asks whether the close ad of this type is shown: answered by a {@link ZjtxSignInShowAdEvent}.
     */
    public void hasShowCloseAd(int type) {
        // The body is {"type": type}; a missing isShow in the answer reads as 0, meaning the close
        // ad is not shown.
        BackendClient.post("/sign-in/close-ad", new JSONObject(Collections.singletonMap("type", type)),
                data -> EventBus.getDefault().post(data != null
                        ? new ZjtxSignInShowAdEvent(ZjtxSignInShowAdEvent.ANSWERED,
                        new ZjtxSignInShowAdEvent.ShowAdData(data.optInt("isShow")))
                        : new ZjtxSignInShowAdEvent(ZjtxSignInShowAdEvent.FAILED, null)));
    }
}
