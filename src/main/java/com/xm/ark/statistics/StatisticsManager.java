/*
 * Turns each event into a JSON body of an event name and a properties object and posts it to the
 * back end's statistics path on a worker thread. The shared instance ignores the context it is
 * given. Uploads are fire-and-forget: the callback drops the answer, so a failed upload only shows
 * in BackendClient's log.
 */
package com.xm.ark.statistics;

import android.content.Context;

import com.xm.ark.base.net.BackendClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the SDK's statistics events to the back end.
 */
public class StatisticsManager {

    private static final StatisticsManager instance = new StatisticsManager();

    public static StatisticsManager getInstance(Context context) {
        return instance;
    }

    public void trackWindowShow(String windowName) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("window_name", windowName);
        uploadEvent("window_show", properties);
    }

    public void doClickStatistics(String fromTitle, String action, String detail) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("from_title", fromTitle);
        properties.put("action", action);
        properties.put("detail", detail);
        uploadEvent("click", properties);
    }

    public void uploadEvent(String event, HashMap<String, String> properties) {
        uploadEvent(event, new JSONObject(properties));
    }

    public void uploadEvent(String event, JSONObject properties) {
        // For example, trackWindowShow("sign") sends
        // {"event":"window_show","properties":{"window_name":"sign"}}.
        Map<String, Object> body = new HashMap<>();
        body.put("event", event);
        body.put("properties", properties);
        BackendClient.post("/statistics", new JSONObject(body), data -> {
        });
    }
}
