/*
 * Reads named pool settings from the saved global config map, re-reading it on every call, and
 * parses the strings into lists, flags and numbers.
 */
package com.xm.ark.adcore.ad.loader.config;

import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pools' settings, read from the saved global config ({@link GlobalConfigBean#configs}), with plain defaults when
 * there is none.
 */
public class AdConfig {

    private static final AdConfig instance = new AdConfig();

    public static AdConfig getInstance() {
        return instance;
    }

    /**
     * Whether the pools offer the ads of this position before others
     */
    public boolean isPreferPosition(String positionId) {
        // A null position is never preferred; the match is exact, so spaces in the list count.
        return positionId != null && getList("preferPositions").contains(positionId);
    }

    /**
     * The positions whose ads fill the bottom (fallback) pool
     */
    public List<String> getBottomPositions() {
        return getList("bottomPositions");
    }

    public boolean isPoolSortEnabled() {
        // parseBoolean accepts only "true", in any case; anything else, or no entry, gives false.
        return Boolean.parseBoolean(get("poolSort", "false"));
    }

    public int getPoolSizeLimit() {
        try {
            // With no entry, parsing "" throws, as does any non-number, giving 5; "3" gives 3.
            return Integer.parseInt(get("poolSizeLimit", ""));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    public boolean isIgnoreZeroPriority() {
        return Boolean.parseBoolean(get("ignoreZeroPriority", "false"));
    }

    private List<String> getList(String name) {
        // Split on commas without trimming; the remove drops one empty element, so an unset entry
        // gives an empty list and "a,b" gives [a, b].
        List<String> list = new ArrayList<>(Arrays.asList(get(name, "").split(",")));
        list.remove("");
        return list;
    }

    private String get(String name, String fallback) {
        GlobalConfigBean config = AdConfigCache.getGlobalConfig();
        String value = config != null && config.configs != null ? config.configs.get(name) : null;
        return value != null ? value : fallback;
    }
}
