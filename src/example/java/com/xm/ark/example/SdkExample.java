package com.xm.ark.example;

import com.xm.ark.adcore.ad.data.PositionConfigBean;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.cache.AdCodeCacheOperate;
import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xm.ark.adcore.ad.source.AdSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The README's example, run under Robolectric: {@code mvn -q test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    private static PositionConfigBean.PositionConfigItem adCode(String id, double ecpm) {
        PositionConfigBean.PositionConfigItem item = new PositionConfigBean.PositionConfigItem();
        item.adPlatform = "standin";
        item.adId = id;
        item.ecpm = ecpm;
        item.priority = 1;
        return item;
    }

    @Test
    public void run() {
        GlobalConfigBean config = new GlobalConfigBean();
        config.configs = Collections.singletonMap("poolSizeLimit", "3");
        AdConfigCache.saveGlobalConfig(config);
        System.out.println("global config read back: " + AdConfigCache.getGlobalConfig().configs);

        AdSource network = AdSource.forPlatform("standin");
        AdCodeCacheOperate sharePool = AdPoolCache.recyclerInstance();
        for (String[] ad : new String[][]{{"code-a", "12.5"}, {"code-b", "40"}, {"code-c", "25"}}) {
            sharePool.addLoader("1001", new AdLoader(null, "1001", null, network, adCode(ad[0], Double.parseDouble(ad[1]))));
        }
        AdLoader best = sharePool.getLoader("1001", null, null);
        System.out.println("share pool holds " + sharePool.getPoolItems("1001").size() + " ads; best: "
                + best.getPositionId() + " at ecpm " + best.getEcpm() + " from " + best.getSource().getSourceType());
    }
}
