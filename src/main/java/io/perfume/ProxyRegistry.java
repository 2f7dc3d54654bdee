/*
 * Holds a static table of class-name pairs, built once when the class loads and never changed
 * afterwards, and offers three lookups over it. getClassName maps a key to its paired name,
 * getProxy creates an IActivityLifecycle by reflection from a class name, and isOA checks whether
 * an activity's runtime class appears among the table's values.
 */
package io.perfume;

import android.app.Activity;

import androidx.lifecycle.component.IActivityLifecycle;

import com.xmiles.step_xmiles.StringLookup;

import java.io.Serializable;
import java.util.HashMap;

public class ProxyRegistry implements Serializable {

    // 类名映射表
    private static HashMap<String, String> classNameMap;

    static {
        // Filled only in this static initializer; put replaces an existing key, so a repeated key
        // keeps just its last value.
        classNameMap = new HashMap<>();
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
        classNameMap.put(StringLookup.lookup(""),
                StringLookup.lookup(""));
    }

    /**
     * Returns null when className is not a key, including a null argument, since HashMap accepts a
     * null key lookup.
     */
    public static String getClassName(String className) {
        return classNameMap.get(className);
    }

    // 根据类名实例化代理对象
    public static IActivityLifecycle getProxy(String className) {
        try {
            // Class.forName loads and initializes the class, and newInstance needs an accessible
            // no-argument constructor; a class not implementing IActivityLifecycle throws
            // ClassCastException, which none of these catches handle.
            return (IActivityLifecycle) Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Reached after any of the three caught failures, so callers must check the result for
        // null.
        return null;
    }

    public static boolean isOA(Activity targetActivity) {
        // Matches values, not keys, by exact fully qualified runtime class name, so a subclass of
        // a listed class does not match; containsValue scans every entry.
        return classNameMap.containsValue(targetActivity.getClass().getName());
    }
}
