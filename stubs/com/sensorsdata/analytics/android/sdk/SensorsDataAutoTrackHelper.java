package com.sensorsdata.analytics.android.sdk;

import android.util.Log;
import android.view.View;

/**
 * Stand-in for SensorsData's click tracking (its SDK is served as AARs, and its analytics service is not
 * rebuilt): a click is written to the log.
 */
public final class SensorsDataAutoTrackHelper {

    static final String TAG = "SensorsData";

    private SensorsDataAutoTrackHelper() {
    }

    /**
     * Only logs the view id here, unlike SensorsData's SDK, which records a click event.
     */
    public static void trackViewOnClick(View view) {
        Log.i(TAG, "click on view " + view.getId());
    }
}
