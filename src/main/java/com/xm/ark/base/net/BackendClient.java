/*
 * Every post runs on the shared cached pool and calls the callback once on that worker thread,
 * never on the caller's, with the answer's data object or null. Each request reads the base
 * address anew, sends the body as UTF-8 JSON and reads the whole reply before looking at its code,
 * so a missing property, an I/O or parse error and a non-zero code all end the same way, in null.
 */
package com.xm.ark.base.net;

import android.util.Log;

import com.xm.ark.base.utils.thread.CommonCachedExecutors;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Talks to the SDK's back end: a JSON body is posted to a path under the base address that the system property
 * {@value #BASE_URL_PROPERTY} sets, and the answer is {@code {"code": 0, "data": {...}}}, or another code with a
 * {@code msg} when the back end refuses.
 */
public final class BackendClient {

    public static final String BASE_URL_PROPERTY = "xm.ark.backend";

    static final String TAG = "BackendClient";

    private BackendClient() {
    }

    /**
     * Posts on a worker thread; the callback gets the answer's data, or null when the request failed or was refused.
     */
    public static void post(String path, JSONObject body, Consumer<JSONObject> callback) {
        CommonCachedExecutors.runInThread(() -> callback.accept(request(path, body)));
    }

    private static JSONObject request(String path, JSONObject body) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        // With no base address there is nowhere to send to, so no connection is made and the
        // callback gets null.
        if (base == null) {
            Log.w(TAG, "no back end is set: " + BASE_URL_PROPERTY);
            return null;
        }
        try {
            // The path is joined as plain text: a base ending in /api and the path /statistics
            // give .../api/statistics, so the paths here begin with a slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JSONObject answer;
            // For an error status such as 404 or 500, getInputStream throws an IOException, which
            // the catch below turns into null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                in.transferTo(text);
                answer = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
            }
            // A reply without a code reads as -1, so it counts as refused.
            if (answer.optInt("code", -1) != 0) {
                Log.w(TAG, path + " refused: " + answer.optString("msg"));
                return null;
            }
            JSONObject data = answer.optJSONObject("data");
            // A success without data still gives an empty object, keeping null for failure alone.
            return data != null ? data : new JSONObject();
        } catch (IOException | JSONException e) {
            Log.w(TAG, path + " failed", e);
            return null;
        }
    }
}
