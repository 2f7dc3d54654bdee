/*
 * Records a position and whether it is preferred; the no-argument form covers all scenes.
 */
package com.xm.ark.adcore.ad.loader.cache;

/**
 * The pool strategy of all scenes, or of one position.
 */
public class SceneStrategyImpl implements AdPoolStrategy {

    private final String positionId;

    private final boolean preferPosition;

    public SceneStrategyImpl() {
        // No position, not preferred.
        this(null, false);
    }

    public SceneStrategyImpl(String positionId, boolean preferPosition) {
        this.positionId = positionId;
        this.preferPosition = preferPosition;
    }
}
