/*
 * Logs a value that failed to parse as a WARN line naming its tag, key and raw value; the tests
 * count these lines to confirm that each fallback was reported.
 */
package unnamed;

import android.util.Log;

import com.xm.ark.adcore.ad.statistics.bean.ErrorLogBean;

/**
 * Reports a stored value that could not be read.
 */
public final class ErrorReporter {

    static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void report(ErrorLogBean bean) {
        Log.w(TAG, "unreadable value, tag=" + bean.tag + ", key=" + bean.key + ", value=" + bean.value);
    }
}
