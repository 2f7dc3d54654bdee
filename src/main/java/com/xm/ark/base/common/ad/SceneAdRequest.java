/*
 * Names one ad position by a fixed id; the scene path is optional, stays null until set and can be
 * replaced at any time.
 */
package com.xm.ark.base.common.ad;

/**
 * A request for the ads of one position.
 */
public class SceneAdRequest {

    private final String adId;

    private SceneAdPath adPath;

    public SceneAdRequest(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdPath(SceneAdPath adPath) {
        this.adPath = adPath;
    }
}
