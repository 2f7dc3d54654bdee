/*
 * Plain data object for the sign-in dialog, with public fields and matching getters; being
 * Serializable, it can travel in an Intent or Bundle. Unset fields keep Java's defaults of 0,
 * false or null, so readers of the string fields must handle null.
 */
package com.xm.ark.support.functions.zjtxSignInDialog.data;

import java.io.Serializable;

/**
 * The config of the sign-in dialog: the day's reward and the week's progress.
 */
public class ZjtxSignInDialogBean implements Serializable {

    public int reward;

    /**
     * May be null when the config names no unit; RewardUnitHelper holds the fallback text for that
     * case.
     */
    public String rewardUnit;

    /**
     * Whether the reward can be doubled by watching a video
     */
    public boolean showDouble;

    /**
     * The day of the week's sign-in, 1 to 7
     */
    public int signDay;

    public String rmb;

    public String redPackUrl;

    public String windowName;

    public String fromTitle;

    public String coinFrom;

    public int getReward() {
        return reward;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public boolean showDouble() {
        return showDouble;
    }

    public int getSignDay() {
        return signDay;
    }

    public String getRmb() {
        return rmb;
    }

    public String getRedPackUrl() {
        return redPackUrl;
    }

    public String getWindowName() {
        return windowName;
    }

    public String getFromTitle() {
        return fromTitle;
    }

    public String getCoinFrom() {
        return coinFrom;
    }
}
