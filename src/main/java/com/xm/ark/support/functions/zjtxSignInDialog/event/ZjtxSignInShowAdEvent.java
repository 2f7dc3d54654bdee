/*
 * Immutable event posted by ZjtxSignInDialogController.hasShowCloseAd, holding a result code and,
 * on success, the back end's isShow value. On FAILED the data is null, so subscribers must check
 * getWhat before calling getData.
 */
package com.xm.ark.support.functions.zjtxSignInDialog.event;

/**
 * The back end's answer to whether the close ad is shown: {@link #ANSWERED} with its data, or {@link #FAILED}.
 */
public class ZjtxSignInShowAdEvent {

    public static final int ANSWERED = 1;

    public static final int FAILED = 2;

    private final int what;

    private final ShowAdData data;

    public ZjtxSignInShowAdEvent(int what, ShowAdData data) {
        this.what = what;
        this.data = data;
    }

    public int getWhat() {
        return what;
    }

    public ShowAdData getData() {
        return data;
    }

    /**
     * Holds the isShow value exactly as read from the answer, 0 when the answer lacked it.
     */
    public static class ShowAdData {

        private final int isShow;

        public ShowAdData(int isShow) {
            this.isShow = isShow;
        }

        /**
         * @return 1 when the close ad is shown
         */
        public int getIsShow() {
            return isShow;
        }
    }
}
