/*
 * Opens the MMKV key-value store with the given id; every call goes straight to MMKV.
 */
package com.xm.ark.adcore.utils.common;

import com.tencent.mmkv.MMKV;

public final class MmkvUtils {

    private MmkvUtils() {
    }

    public static MMKV getMmkv(String name) {
        return MMKV.mmkvWithID(name);
    }
}
