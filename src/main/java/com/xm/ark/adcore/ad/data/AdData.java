/*
 * Holds the backend's list of auto strategy names, returned as stored, null when unset.
 */
package com.xm.ark.adcore.ad.data;

import java.util.List;

/**
 * The SDK's ad data from the back end.
 */
public class AdData {

    public List<String> autoStrategies;

    public List<String> getAutoStrategies() {
        return autoStrategies;
    }
}
