package com.tencent.mmkv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for MMKV (an AAR whose store is Android-only native code): a key-value store per id, kept in
 * memory for the life of the process. One value per key, as in MMKV: a later encode replaces it.
 */
public class MMKV {

    private static final Map<String, MMKV> instances = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * This stub needs no earlier MMKV.initialize call, while the real mmkvWithID throws
     * IllegalStateException when initialize has not run.
     */
    public static MMKV mmkvWithID(String mmapID) {
        return instances.computeIfAbsent(mmapID, id -> new MMKV());
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return true;
    }

    public boolean encode(String key, long value) {
        values.put(key, value);
        return true;
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }
}
