/*
 * Immutable event carrying one result code from ZjtxSignInDialogController.postDouble; subscribers
 * compare getWhat with the two constants.
 */
package com.xm.ark.support.functions.zjtxSignInDialog.event;

/**
 * The back end's answer to doubling the reward: {@link #DOUBLED} or {@link #FAILED}.
 */
public class ZjtxSignInDataEvent {

    public static final int DOUBLED = 1;

    public static final int FAILED = 2;

    private final int what;

    public ZjtxSignInDataEvent(int what) {
        this.what = what;
    }

    public int getWhat() {
        return what;
    }
}
