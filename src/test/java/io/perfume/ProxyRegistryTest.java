/*
 * Checks that ProxyRegistry builds a proxy from a class name, gives null for unknown names, and
 * reads its name map as stored.
 */
package io.perfume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.lifecycle.component.IActivityLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyRegistryTest {

    /**
     * Public and static, so it can be created from its name alone.
     */
    public static class Proxy implements IActivityLifecycle {
    }

    @Test
    public void makesProxyOfNamedClass() {
        assertTrue(ProxyRegistry.getProxy(Proxy.class.getName()) instanceof Proxy);
        // An unknown class name gives null, not an exception.
        assertNull(ProxyRegistry.getProxy("no.such.Proxy"));
    }

    @Test
    public void readsMapAsWritten() {
        // every name in the map is hidden, so the one entry is "" -> ""
        assertEquals("", ProxyRegistry.getClassName(""));
        // A class name that is not a key in the map gives null.
        assertNull(ProxyRegistry.getClassName(Proxy.class.getName()));
        assertFalse(ProxyRegistry.isOA(Robolectric.buildActivity(Activity.class).get()));
    }
}
