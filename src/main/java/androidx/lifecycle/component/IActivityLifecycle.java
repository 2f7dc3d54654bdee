package androidx.lifecycle.component;

/**
 * The lifecycle of an activity proxy, made by {@link io.perfume.ProxyRegistry#getProxy(String)}.
 */
public interface IActivityLifecycle {
}
