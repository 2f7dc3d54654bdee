/*
 * Writes the fallback reward unit into a given text view, replacing whatever text it showed
 * before.
 */
package com.xm.ark.adcore.utils.common;

import android.widget.TextView;

public final class RewardUnitHelper {

    /**
     * The unit of a reward whose config names none
     */
    static final String DEFAULT_UNIT = "coins";

    private RewardUnitHelper() {
    }

    public static void setDefaultUnit(TextView textView) {
        textView.setText(DEFAULT_UNIT);
    }
}
