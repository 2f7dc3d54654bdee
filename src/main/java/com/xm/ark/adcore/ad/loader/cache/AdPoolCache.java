/*
 * Keeps named pools of cached ad loaders in concurrent sorted sets, one per cache key in a shared
 * map, and decides which cached ad is handed out next. A loaded ad enters through cacheLoader or
 * addAllToPool, where trimPool may shrink an oversized pool. It leaves through fetchFromPool,
 * fetchPair or removeFromPool, or through removeUsed, which drops expired and already-shown
 * entries. Dropped preload entries can be handed to another loader through transferCache, and each
 * drop is reported to statistics through reportShow. The query methods run removeUsed before
 * answering, so a read can also shrink a pool and fire the onPoolEmpty hook for subclasses.
 */
package com.xm.ark.adcore.ad.loader.cache;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.AdLoaderUtils;
import com.xm.ark.adcore.ad.loader.LoaderTransfer;
import com.xm.ark.adcore.ad.loader.config.AdConfig;
import com.xm.ark.adcore.ad.statistics.bean.StatisticsAdBean;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.CoreDebugSwitch;
import com.xmiles.step_xmiles.StringLookup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import unnamed.CacheStatistics;

/**
 * Base for the pool caches returned by the static accessors at the end. Subclasses choose the
 * scene through the constructor, can switch off trimming with disabled, and react to emptied pools
 * by overriding onPoolEmpty.
 */
public abstract class AdPoolCache {

    /**
     * Starts from a fixed base. The scene constructor extends it by appending a separator and the
     * scene.
     */
    protected String keyPrefix = StringLookup.decode("");

    /**
     * When true, trimPool returns at once, so pools can grow past the configured size limit.
     */
    protected boolean disabled = false;

    /**
     * 各缓存池，按 key 存放
     */
    protected final Map<String, NavigableSet<CacheItem>> cachePools = new ConcurrentHashMap<>();

    protected AdPoolCache() {

    }

    protected AdPoolCache(String scene) {
        // Appends to the base value set in the field initializer, so the result is the base, a
        // separator, then the scene.
        this.keyPrefix += StringLookup.decode("") + scene;
    }

    /**
     * 缓存加载成功的AdWorker，如支持的话
     *
     * @param cacheKey  缓存池的key
     * @param adLoader 广告
     */
    protected void cacheLoader(String cacheKey, AdLoader adLoader) {
        String message;

        // A null loader is ignored without any logging.
        if (adLoader == null) {
            return;
        }

        // Loaders that do not support caching are never pooled.
        if (!adLoader.isSupportCache()) {
            if (CoreDebugSwitch.isDebug()) {
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
            }
            return;
        }

        // A loader that was already shown through a transfer is not cached again.
        if (adLoader.isHasTransferShow()) {
            if (CoreDebugSwitch.isDebug()) {
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
            }
            return;
        }

        // Trimming is on by default. High-ecpm and bottom-pool workers switch it off, because
        // those pools keep every entry they receive.
        boolean needTrim = true;
        AdWorker worker = adLoader.getTargetWorker();
        if (worker != null) {
            // The checks run in order and only the first match applies. A worker flagged both as a
            // VAD request and as high-ecpm is tagged VAD and is still trimmed.
            if (worker.isVADPosIdRequest() || worker.isVADPosIdFillRequest()) {
                adLoader.setVADPosIdRequest();
            } else if (worker.isHighEcpmPoolCache()) {
                adLoader.setHighEcpmPoolCache();
                needTrim = false;
            } else if (worker.isBottomAdPoolCache()) {
                adLoader.setBottomAdPoolCache();
                needTrim = false;
            }
        }

        // The pool stores the loader returned by toCache, not the incoming one. Later identity
        // checks must therefore use the cached instance.
        AdLoader savedAd = adLoader.toCache();


        // computeIfAbsent creates the set atomically on first use, so two threads caching under a
        // new key share one set.
        NavigableSet<CacheItem> pool = cachePools.computeIfAbsent(cacheKey, key -> new ConcurrentSkipListSet<>());
        pool.add(CacheItem.of(savedAd));

        if (CoreDebugSwitch.isDebug()) {
            message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + savedAd.getPositionId() + StringLookup.decode("") + (savedAd.getTargetWorker() == null ? "" : savedAd.getTargetWorker().getCacheKey()) + StringLookup.decode("");
        }

        // 需要时裁剪缓存池
        if (needTrim) {
            // Trimming is guided by the incoming loader, whose target worker protects the entries
            // it is still using from removal.
            trimPool(pool, adLoader);
        }
        // Impression numbers start at 1 instead of 0 only when the worker auto-plays video and a
        // succeeded loader exists.
        boolean isVideo = false;
        if (worker != null && worker.isAutoVideo()) {
            if (adLoader.getSucceedLoader() != null) {
                isVideo = true;
            }
        }
        // Renumbers every entry in iteration order after each insert. For example, with a start of
        // 1 and three entries, the orders become 1, 2 and 3.
        assignImpressionOrder(pool, isVideo ? 1 : 0);

        if (CoreDebugSwitch.isDebug()) {
            message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + savedAd.getPositionId() + StringLookup.decode("") + (savedAd.getTargetWorker() == null ? "" : savedAd.getTargetWorker().getCacheKey()) + StringLookup.decode("");
        }

        // Puts the same set instance back under the key.
        cachePools.put(cacheKey, pool);

        if (CoreDebugSwitch.isDebug()) {
            message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + pool.toString();
        }
    }

    /**
     * 从缓存池中移除指定广告
     *
     * @param cacheKey 缓存池的key
     * @param adLoader 广告
     */
    protected void removeFromPool(String cacheKey, AdLoader adLoader) {
        String message = StringLookup.decode("") + cacheKey;

        // A null key returns before any map access, because ConcurrentHashMap rejects null keys.
        if (cacheKey == null) {
            return;
        }

        if (cachePools.containsKey(cacheKey)) {
            NavigableSet<CacheItem> pool = cachePools.get(cacheKey);
            if (CoreDebugSwitch.isDebug()) {
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + pool.toString();
            }
            if (!pool.isEmpty()) {
                // Wraps the loader in a new item and removes it by set equality, which comes from
                // CacheItem's own comparison.
                CacheItem item = CacheItem.of(adLoader);
                boolean removed = pool.remove(item);
                message = StringLookup.decode("") + removed;
                if (removed) {
                    message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    if (CoreDebugSwitch.isDebug()) {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + pool.toString();
                    }
                } else {
                    // 未能直接移除时，重建一个不含该广告的缓存池
                    rebuildPoolWithout(cacheKey, pool, item);
                    // If set equality misses, the fallback matches by loader identity and swaps in
                    // a rebuilt set for this key.
                    if (CoreDebugSwitch.isDebug()) {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + cachePools.get(cacheKey).toString();
                    }
                }
            }
        }
    }

    /**
     * Replaces the pool with a new set that lacks the first item holding the same loader
     * reference. Anyone still holding the old set keeps seeing the old contents.
     */
    private void rebuildPoolWithout(String cacheKey, NavigableSet<CacheItem> pool, CacheItem removedItem) {
        if (removedItem == null) {
            return;
        }
        String message = StringLookup.decode("") + removedItem.loader.getPositionId();
        // Works on a snapshot list, so the set being replaced is never changed.
        List<CacheItem> items = new ArrayList<>(pool);
        CacheItem matched = null;
        for (CacheItem item : items) {
            // Matches by reference, not equals, so an item is found even when set equality failed.
            if (item.loader == removedItem.loader) {
                matched = item;
                break;
            }
        }
        if (matched != null) {
            items.remove(matched);
        }
        // The new set is stored even when no match was found, in which case it simply holds the
        // same items.
        cachePools.put(cacheKey, new ConcurrentSkipListSet<>(items));
    }

    /**
     * 向池子增加缓存（手动缓存）
     *
     * @param cacheKey  缓存池的key
     * @param adLoaders adWorker
     */
    protected void addAllToPool(String cacheKey, Set<CacheItem> adLoaders, Set<CacheItem> cachingLoader) {
        String message = StringLookup.decode("") + cacheKey + StringLookup.decode("");
        // A null or empty batch returns before a pool is created for the key.
        if (adLoaders == null || adLoaders.isEmpty()) {
            message = StringLookup.decode("") + cacheKey + StringLookup.decode("");
            return;
        }

        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoaders.toString();

        // 已有元素的缓存池
        NavigableSet<CacheItem> existedPool = cachePools.get(cacheKey);

        // Creates and registers a pool when the key has none yet.
        if (existedPool == null) {
            existedPool = new ConcurrentSkipListSet<>();
            cachePools.put(cacheKey, existedPool);
        }

        // Without an exclusion set the whole batch is added. Otherwise any item also present in
        // cachingLoader is skipped.
        if (cachingLoader == null || cachingLoader.size() == 0) {
            existedPool.addAll(adLoaders);
        } else {
            for (CacheItem item : adLoaders) {
                if (!cachingLoader.contains(item)) {
                    existedPool.add(item);
                } else {
                    message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + item.loader.getPositionId() + StringLookup.decode("");
                }
            }
        }

        // The batch's first item, in its iteration order, guides the trim. Trimming runs even when
        // every item was skipped.
        trimPool(existedPool, adLoaders.iterator().next().loader);

        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + existedPool.toString();

        // Empties the caller's set after the transfer, so the caller must not expect to reuse its
        // contents.
        adLoaders.clear();

        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoaders.toString();
    }

    /**
     * 手动添加缓存
     *
     * @param cacheKey  缓存池的key
     * @param adLoaders adWorker
     */
    protected void addToPool(String cacheKey, Set<CacheItem> adLoaders) {
        // Same as addAllToPool with no exclusions.
        this.addAllToPool(cacheKey, adLoaders, null);
    }

    /**
     * 查询缓存中是否有广告
     *
     * @param cacheKey 缓存池的key
     * @param scene    场景id
     * @param pos      广告id
     * @return true是有
     */
    protected boolean hasAvailable(String cacheKey, String scene, String pos) {
        // When sort mode is off, preload entries count as available. When it is on, only entries
        // with a non-zero priority count.
        return hasCandidate(cacheKey, scene, pos, !isSortedMode());
    }


    /**
     * 广告仓库至少存在一个可用的广告
     *
     * @param cacheKey   缓存池的key
     * @return 是否存在
     */
    protected boolean hasCached(String cacheKey) {
        // With null scene and position, a preferred-position pool can match nothing. A plain pool
        // reports any eligible entry.
        return hasCandidate(cacheKey, null, null, !isSortedMode());
    }

    /**
     * 是否存在特定广告在缓存中
     *
     * @param cacheKey    缓存池的key
     * @param scene       场景id
     * @param pos         广告id
     * @param allowForced 是否强加载
     * @return true是有候选
     */
    protected boolean hasCandidate(String cacheKey, String scene, String pos, boolean allowForced) {
        // A null key means no pool, so the answer is false.
        if (cacheKey == null) {
            return false;
        }
        if (cachePools.containsKey(cacheKey)) {
            NavigableSet<CacheItem> pool = cachePools.get(cacheKey);

            // Stale entries are dropped first, so the answer reflects only live ads. This call can
            // also fire onPoolEmpty.
            if (pool != null && !pool.isEmpty()) {
                // 移除失效元素
                removeUsed(pool);
            }

            // Re-checks emptiness, because removeUsed may have emptied the pool.
            if (pool != null && !pool.isEmpty()) {
                // 优先选择对应的广告位广告 或 可预加载的广告
                boolean isPreferPos = cacheKey.startsWith(StringLookup.decode("")) && AdConfig.getInstance().isPreferPosition(scene);
                // Position preference applies only to keys with a fixed prefix and to scenes that
                // AdConfig marks as preferred. There, only a matching entry counts.
                if (isPreferPos) {
                    for (CacheItem record : pool) {
                        AdLoader loader = record.loader;
                        // 未开启强加载时，预加载的广告不计入
                        if (!allowForced && loader.getPriorityS() == 0) {
                            // Priority 0 marks a preload entry. It is skipped unless forced
                            // loading is allowed.
                            continue;
                        }
                        // Matches on the scene ad id against the scene, or on the ad position id
                        // against pos. Either one is enough.
                        boolean selected = !TextUtils.isEmpty(loader.getSceneAdId()) && loader.getSceneAdId().equals(scene) || !TextUtils.isEmpty(loader.getAdPosId()) && loader.getAdPosId().equals(pos);
                        if (selected) {
                            return true;
                        }
                    }
                } else if (allowForced) {
                    // Forced loading with no position preference accepts any remaining entry.
                    return true;
                } else {
                    // Without forcing, at least one entry with a positive priority is needed. For
                    // example, priorities 0, 0, 3 give true.
                    for (CacheItem record : pool) {
                        AdLoader loader = record.loader;
                        if (loader.getPriorityS() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 重置广告池子中广告序号
     *
     * @param adLoaders       广告
     * @param startImpression 起始序号
     */
    private void assignImpressionOrder(NavigableSet<CacheItem> adLoaders, int startImpression) {
        if (adLoaders == null) {
            return;
        }
        // Numbers follow the set's iteration order, so the numbering is only as stable as
        // CacheItem's ordering.
        for (CacheItem record : adLoaders) {
            AdLoader adLoader = record.loader;
            adLoader.setImpressionOrder(startImpression);
            startImpression++;
        }
    }

    /**
     * 从已缓存的广告中获取可响应的广告位广告
     *
     * @param params 广告请求的参数，含请求广告池的code
     * @return 最佳广告
     */
    protected AdLoader fetchFromPool(CacheRequest params) {
        // The cache key must not be null, because ConcurrentHashMap.containsKey rejects null.
        String cacheKey = params.getCacheKey();
        // When isPreload is true, fetching does not raise the cache quote count.
        boolean isPreload = params.isPreferCache();
        // The request's position id serves as the scene, and its pool name serves as the ad
        // position, in every match below.
        String scene = params.getPositionId();
        String pos = params.getPoolName();
        AdLoader appointed = params.getLoader();

        AdLoader target = null;
        // When fallback is set, entries that are still loading are passed over.
        boolean fallback = params.isAllowFallback();
        // The allow-expired flag acts here as forced loading: it lets preload entries be returned
        // in sort mode.
        boolean allowForced = params.isAllowExpired();
        String message;
        if (!cachePools.containsKey(cacheKey)) {
            return null;
        }

        NavigableSet<CacheItem> pool = cachePools.get(cacheKey);

        if (pool == null || pool.isEmpty()) {
            return null;
        }

        // Size before cleanup. If it drops, the pool was changed by this call and onPoolEmpty may
        // be due.
        int sizeBefore = pool.size();

        removeUsed(pool);

        if (pool.isEmpty()) {
            return null;
        }

        boolean appointedLoading = false;

        // Same preferred-position rule as hasCandidate. When it holds, only entries matching the
        // scene or position are considered.
        boolean isPreferPos = cacheKey.startsWith(StringLookup.decode("")) && AdConfig.getInstance().isPreferPosition(scene);

        // 优先选取广告位广告
        int positionType = -1;

        int size = pool.size();

        Iterator<CacheItem> iterator = pool.iterator();

        // Starts true when removeUsed already dropped entries.
        boolean cacheModified = size < sizeBefore;

        // Walks the live set. Its iterator supports remove, so stale entries found here can be
        // dropped in place.
        for (; iterator.hasNext(); ) {
            CacheItem record = iterator.next();

            AdLoader adLoader = record.loader;
            boolean targetLoader = true;
            if (isPreferPos) {
                boolean selected = !TextUtils.isEmpty(adLoader.getSceneAdId()) && adLoader.getSceneAdId().equals(scene) || !TextUtils.isEmpty(adLoader.getAdPosId()) && adLoader.getAdPosId().equals(pos);
                if (!selected) {
                    targetLoader = false;
                }
            }

            if (!targetLoader) {
                continue;
            }

            // Remembers the type of the last matching entry checked, so onPoolEmpty gets a real
            // type. It stays -1 if nothing matched.
            positionType = adLoader.getPositionType();

            // 如果已过期，进入过期处理逻辑
            if (record.isExpired()) {
                if (CoreDebugSwitch.isDebug()) {
                    if (isPreload) {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    } else {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    }
                }
                // Type 1 reports removal because the entry expired. The expired entry is then
                // dropped and may be transferred to another loader.
                reportShow(adLoader, 1);
                iterator.remove();
                transferCache(adLoader, null);
                cacheModified = true;
                continue;
            }

            if (adLoader.isHasTransferShow()) {
                if (CoreDebugSwitch.isDebug()) {
                    if (isPreload) {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    } else {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    }
                }
                // Type 2 reports removal of an entry that was already shown through a transfer.
                // Unlike the expired case, nothing is transferred.
                reportShow(adLoader, 2);
                iterator.remove();
                cacheModified = true;
                continue;
            }

            message = StringLookup.decode("") + scene + StringLookup.decode("") + pos;

            // 未开启强加载且处于排序模式时，预加载的广告不展示
            if (!allowForced && isSortedMode() && adLoader.getPriorityS() == 0) {
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + adLoader.getPositionId() + StringLookup.decode("") + (adLoader.getTargetWorker() == null ? "" : adLoader.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                // In sort mode without forcing, preload entries are never returned, though they
                // stay in the pool.
                continue;
            }

            // This entry is only a starting point. selectBestLoader may pick an equal-ecpm entry
            // that better matches the scene or position.
            target = selectBestLoader(params, record, pool).loader;
            // 广告在加载中的场合
            if (fallback && AdLoaderUtils.isLoading(target)) {
                // A loading target is skipped and the walk goes on to the next entry.
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + target.getPositionId() + StringLookup.decode("") + target.getPositionType() + StringLookup.decode("") + target.getSessionId() + StringLookup.decode("");
                // If the caller's own loader is still loading, it is remembered instead of
                // reported. It is only reported if another ad ends up returned.
                if (appointed != null && target == appointed) {
                    appointedLoading = true;
                    continue;
                }
                CacheStatistics.reportLoadingSkipped(target.getStatisticsAdBean(), 1);
                continue;
            }
            // Another ad replaced the caller's loading loader, so that loader is reported as
            // skipped.
            if (appointedLoading && target != appointed) {
                CacheStatistics.reportLoadingSkipped(appointed.getStatisticsAdBean(), 1);
            }
            if (CoreDebugSwitch.isDebug()) {
                if (isPreload) {
                    message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + target.getPositionId() + StringLookup.decode("") + (target.getTargetWorker() != null ? target.getTargetWorker().getCacheKey() : "") + StringLookup.decode("");
                } else {
                    message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + target.getPositionId() + StringLookup.decode("") + (target.getTargetWorker() != null ? target.getTargetWorker().getCacheKey() : "") + StringLookup.decode("");
                }
            }
            if (CoreDebugSwitch.isDebug()) {
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + pool.toString();
            }

            // 如果不是预加载缓存的情况，增加广告的重复出现次数
            if (!isPreload) {
                // Only non-preload fetches count as a reuse of the cached ad.
                target.addCacheQuoteCount();
            }

            // Resets the statistics bean's placement ecpm to -1 on the ad being handed out.
            target.getStatisticsAdBean().setAdPoolCachePlacementEcpm(-1);

            return target;
        }

        // onPoolEmpty fires only if this call removed entries and the pool is now empty. A pool
        // that was already empty does not fire it.
        if (cacheModified && pool.size() == 0) {
            onPoolEmpty(positionType);
        }

        return null;
    }

    /**
     * Among entries with the same ecpm as current, picks the one that best matches the request.
     * Without a scene and a position there is nothing to match, so current is returned.
     */
    private CacheItem selectBestLoader(CacheRequest adParams, CacheItem current, NavigableSet<CacheItem> pool) {
        String cacheKey = adParams.getCacheKey();
        String scene = adParams.getPositionId();
        String pos = adParams.getPoolName();
        boolean allowForced = adParams.isAllowExpired();
        boolean allowFallback = adParams.isAllowFallback();
        if (TextUtils.isEmpty(scene) && TextUtils.isEmpty(pos)) {
            return current;
        }

        // Tie candidates. Current is inserted first, and only when at least one tie exists.
        List<CacheItem> matchedPool = new ArrayList<>();

        double topEcpm = current.loader.getEcpmByProperty();

        // Scans from the start of the pool. The first eligible entry whose ecpm differs from
        // current ends the scan, so only ties met before it are gathered. For example, with pool
        // ecpms 5, 5, 3 and current first, the second 5 joins and the 3 stops the scan.
        for (CacheItem record : pool) {
            AdLoader ad = record.loader;

            // Applies the same eligibility filters as the fetch loops: not expired, not
            // transfer-shown, not current itself, not preload in sort mode, and not loading under
            // fallback.
            if (record.isExpired()) {
                continue;
            }

            if (ad != null && ad.isHasTransferShow()) {
                continue;
            }

            if (record == current) {
                continue;
            }

            if (!allowForced && isSortedMode()) {
                // 预加载的缓存，不能成为当前的展示的广告
                if (ad != null && ad.getPriorityS() == 0) {
                    String message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + ad.getPositionId() + StringLookup.decode("") + (ad.getTargetWorker() == null ? "" : ad.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    continue;
                }
            }
            if (allowFallback && AdLoaderUtils.isLoading(ad)) {
                // 广告在加载中的场合
                continue;
            }

            // A null loader counts as ecpm 0 for the comparison.
            double itemEcpm = ad != null ? ad.getEcpmByProperty() : 0;
            // Uses exact double equality, so values that differ by any amount are not ties.
            if (topEcpm == itemEcpm) {
                if (matchedPool.size() == 0) {
                    matchedPool.add(current);
                }
                matchedPool.add(record);
            } else {
                break;
            }
        }

        if (matchedPool.size() > 0) {
            // Orders by match strength: a scene ad id match first, then an ad position id match,
            // then neither. Within each group, the earlier creation time comes first.
            Collections.sort(matchedPool, (o1, o2) -> {
                boolean o1PosSelected = o1.loader.getSceneAdId() != null && o1.loader.getSceneAdId().equals(scene);
                boolean o2PosSelected = o2.loader.getSceneAdId() != null && o2.loader.getSceneAdId().equals(scene);
                boolean o1SourceSelected = o1.loader.getAdPosId() != null && o1.loader.getAdPosId().equals(pos);
                boolean o2SourceSelected = o2.loader.getAdPosId() != null && o2.loader.getAdPosId().equals(pos);
                // 广告位>代码位>其他
                if (o1PosSelected && o2PosSelected) {
                    // Both match the scene, so the older item wins.
                    return o1.getCreateTime() < o2.getCreateTime() ? -1 : 1;
                } else if (o1PosSelected) {
                    return -1;
                } else if (o2PosSelected) {
                    return 1;
                } else if (o1SourceSelected && o2SourceSelected) {
                    return o1.getCreateTime() < o2.getCreateTime() ? -1 : 1;
                } else if (o1SourceSelected) {
                    return -1;
                } else if (o2SourceSelected) {
                    return 1;
                }
                // Neither matches, so the older item wins.
                return o1.getCreateTime() < o2.getCreateTime() ? -1 : 1;
            });

            // Builds a readable dump of the tied candidates.
            logCandidates(matchedPool, cacheKey, scene, pos);

            // The head of the sorted ties is returned and may differ from current.
            CacheItem bestTarget = matchedPool.get(0);
            String aggregateScene = StringLookup.decode("") + cacheKey + StringLookup.decode("") + bestTarget.loader.getSceneAdId() + StringLookup.decode("") + bestTarget.loader.getPositionId();
            return bestTarget;
        } else {
            String aggregateScene = StringLookup.decode("") + cacheKey + StringLookup.decode("") + current.loader.getPositionId();
        }
        return current;
    }

    private void logCandidates(List<CacheItem> list, String cacheKey, String scene, String pool) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringLookup.decode(""));
        sb.append(cacheKey);
        sb.append(StringLookup.decode(""));
        sb.append(StringLookup.decode(""));
        sb.append(scene);
        sb.append(StringLookup.decode(""));
        sb.append(pool);
        sb.append(StringLookup.decode(""));
        sb.append(StringLookup.decode(""));
        SimpleDateFormat format = new SimpleDateFormat(StringLookup.decode(""), Locale.CHINA);
        // Adds the scene ad id, ad position id, position id, source type, ecpm and creation time
        // for each candidate.
        for (CacheItem record : list) {
            sb.append(StringLookup.decode(""));
            sb.append(StringLookup.decode(""));
            sb.append(record.loader.getSceneAdId());
            sb.append(StringLookup.decode(""));
            sb.append(record.loader.getAdPosId());
            sb.append(StringLookup.decode(""));
            sb.append(record.loader.getPositionId());
            sb.append(StringLookup.decode(""));
            sb.append(record.loader.getSource().getSourceType());
            sb.append(StringLookup.decode(""));
            sb.append(record.loader.getEcpm());
            sb.append(StringLookup.decode(""));
            sb.append(record.getCreateTime());
            sb.append(StringLookup.decode(""));
            sb.append(StringLookup.decode(""));
        }
        sb.append(StringLookup.decode(""));

        String message = sb.toString();
    }

    /**
     * Returns up to two ads for one request. The array always has length 2, and unfilled slots
     * stay null.
     */
    protected AdLoader[] fetchPair(CacheRequest params) {
        String cacheKey = params.getCacheKey();
        boolean isPreload = params.isPreferCache();
        String scene = params.getPositionId();
        String pos = params.getPoolName();
        AdLoader appointed = params.getLoader();
        boolean fallback = params.isAllowFallback();
        String message;

        // Empty result for a missing or empty pool. The key must not be null, as ConcurrentHashMap
        // rejects it.
        AdLoader[] loaders = new AdLoader[2];

        if (!cachePools.containsKey(cacheKey)) {
            return loaders;
        }

        NavigableSet<CacheItem> pool = cachePools.get(cacheKey);
        CacheItem record = null;

        if (pool == null || pool.isEmpty()) {
            return loaders;
        }

        // Drops stale entries first, as fetchFromPool does.
        removeUsed(pool);

        if (pool.isEmpty()) {
            return loaders;
        }

        int index = 0;

        Iterator<CacheItem> iterator = pool.iterator();

        StringLookup.decode("");
        // Takes the first two usable entries in pool order. Unlike fetchFromPool, this loop does
        // no position filtering and no preload filtering.
        while (iterator.hasNext() && index < 2) {
            message = StringLookup.decode("") + index;

            CacheItem current = iterator.next();

            AdLoader next = current.loader;
            // An expired entry is removed and may be transferred. This path does not report the
            // removal to statistics.
            if (current.isExpired()) {
                if (CoreDebugSwitch.isDebug()) {
                    if (isPreload) {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + (next.getTargetWorker() == null ? "" : next.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    } else {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + (next.getTargetWorker() == null ? "" : next.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    }
                }
                iterator.remove();
                transferCache(next, null);
                continue;
            }

            // An entry already shown through a transfer is removed without being reported.
            if (next.isHasTransferShow()) {
                if (CoreDebugSwitch.isDebug()) {
                    if (isPreload) {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + (next.getTargetWorker() == null ? "" : next.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    } else {
                        message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + (next.getTargetWorker() == null ? "" : next.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                    }
                }
                iterator.remove();
                continue;
            }

            if (fallback && AdLoaderUtils.isLoading(next)) {
                // 广告在加载中的场合
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + next.getPositionType() + StringLookup.decode("") + next.getSessionId() + StringLookup.decode("");
                // The caller's own loading loader is skipped silently. Any other loading entry is
                // reported as skipped.
                if (appointed != null && next == appointed) {
                    StringLookup.decode("");
                    message = StringLookup.decode("") + next.getSceneAdId() + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("");
                    continue;
                }
                CacheStatistics.reportLoadingSkipped(next.getStatisticsAdBean(), 1);
                continue;
            }

            if (CoreDebugSwitch.isDebug()) {
                if (isPreload) {
                    message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + (next.getTargetWorker() == null ? "" : next.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                } else {
                    message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + next.getPositionId() + StringLookup.decode("") + (next.getTargetWorker() == null ? "" : next.getTargetWorker().getCacheKey()) + StringLookup.decode("");
                }
            }
            if (CoreDebugSwitch.isDebug()) {
                message = StringLookup.decode("") + cacheKey + StringLookup.decode("") + pool.toString();
            }
            // Resets the placement ecpm on each accepted ad.
            next.getStatisticsAdBean().setAdPoolCachePlacementEcpm(-1);
            loaders[index++] = next;
            // Keeps the last accepted item, which becomes current in selectBestLoader.
            record = current;
        }

        // Reorders only when at least one ad was found and a scene or position is given.
        if (index > 0 && (!TextUtils.isEmpty(scene) || !TextUtils.isEmpty(pos))) {
            // Best match among the entries with the same ecpm as the last accepted item.
            AdLoader targetTop = selectBestLoader(params, record, pool).loader;
            if (index == 2) {
                AdLoader top = loaders[0];
                AdLoader next = loaders[1];
                // The best match is already in the pair. It moves to the front only if both ads
                // have the same ecpm and it sits second.
                if (targetTop == top || targetTop == next) {
                    if (top.getEcpmByProperty() == next.getEcpmByProperty() && next == targetTop) {
                        AdLoader temp = loaders[0];
                        loaders[0] = loaders[1];
                        loaders[1] = temp;
                    }
                } else {
                    // The best match is new to the pair. With equal ecpm it takes the front and
                    // the old first moves to second, dropping the old second. Otherwise it
                    // replaces the second slot.
                    if (top.getEcpmByProperty() == next.getEcpmByProperty()) {
                        loaders[0] = targetTop;
                        loaders[1] = top;
                    } else {
                        loaders[1] = targetTop;
                    }
                }
            } else {
                // With one ad found, the best match takes the first slot.
                loaders[0] = targetTop;
            }
        }

        // Counts reuse only for the filled slots, and only for non-preload fetches.
        if (!isPreload) {
            for (int i = 0; i < index; i++) {
                if (loaders[i] != null) {
                    loaders[i].addCacheQuoteCount();
                }
            }
        }

        return loaders;
    }

    /**
     * 获取某一类型代码位的所有缓存广告
     *
     * @param cacheKey 缓存池的key
     * @return AdLoader
     */
    protected Set<CacheItem> peekPool(String cacheKey) {
        // Returns the live pool without dropping stale entries.
        return getPool(cacheKey, false);
    }


    /**
     * Read from AdConfig on each call, so changing the config takes effect at once. Sort mode
     * hides preload entries and enables transferCache.
     */
    protected boolean isSortedMode() {
        return AdConfig.getInstance().isPoolSortEnabled();
    }

    /**
     * 获取某一类型广告的所有缓存数量
     *
     * @param cacheKey    缓存池的key
     * @param allowForced 是否强加载，如果为false的时候预加载的缓存不统计在内
     * @return 数量
     */
    protected int countAvailable(String cacheKey, boolean allowForced) {
        if (cacheKey == null) {
            return 0;
        }
        // Collects the matching items only to count them.
        List<CacheItem> validPools = new ArrayList<>();
        if (cachePools.containsKey(cacheKey)) {
            NavigableSet<CacheItem> pool = cachePools.get(cacheKey);
            // Dropping stale entries first keeps expired and shown ads out of the count.
            if (pool != null && !pool.isEmpty()) {
                // 移除失效元素
                removeUsed(pool);
            }

            if (pool != null) {
                for (CacheItem record : pool) {
                    AdLoader loader = record.loader;
                    if (loader != null) {
                        // Forced counting includes preload entries, meaning priority 0. Otherwise
                        // they are left out.
                        if (allowForced) {
                            validPools.add(record);
                        } else {
                            boolean isPreLoader = loader.getPriorityS() == 0;
                            if (isPreLoader) {
                                continue;
                            }
                            validPools.add(record);
                        }
                    }
                }
            }
            return validPools.size();
        }
        return 0;
    }

    /**
     * 获取某一缓存池
     *
     * @param cacheKey 缓存池的key
     * @param isReset  是否先移除失效元素
     * @return 缓存池
     */
    protected Set<CacheItem> getPool(String cacheKey, boolean isReset) {
        // Returns null for a null or unknown key, never an empty set.
        if (cacheKey == null) {
            return null;
        }
        if (!cachePools.containsKey(cacheKey)) {
            return null;
        }
        NavigableSet<CacheItem> pool = cachePools.get(cacheKey);
        // Stale entries are dropped only on request and only from a non-empty pool.
        if (isReset && pool != null && pool.size() > 0) {
            removeUsed(pool);
        }
        // Returns the set stored in the map itself, so changes the caller makes apply to the pool.
        return pool;
    }

    /**
     * Drops expired entries and entries already shown through a transfer. Each drop is reported
     * and expired preload entries may be transferred.
     */
    protected void removeUsed(NavigableSet<CacheItem> pool) {
        if (pool == null) {
            return;
        }
        boolean cacheModified = false;
        int positionType = -1;

        // Iterates the concurrent set while removing from it. Its weakly consistent iterator
        // allows this without a ConcurrentModificationException.
        for (CacheItem record : pool) {

            AdLoader loader = record.loader;
            // Ends as the type of the last entry visited, which is passed to onPoolEmpty.
            positionType = loader.getPositionType();
            if (record.isExpired()) {
                // Checking the result of remove lets only the thread that actually removed the
                // entry transfer and report it.
                boolean removed = pool.remove(record);
                StringLookup.decode("");
                String message = StringLookup.decode("") + loader.getSceneAdId() + StringLookup.decode("") + loader.getPositionId() + StringLookup.decode("") + loader.getEcpmByProperty() + StringLookup.decode("") + removed;
                if (!removed) {
                    continue;
                }
                // Looks for a replacement only after this entry has left its pool, so the entry
                // cannot pick itself.
                CacheItem sameWorkerLoader = findSameWorkerItem(record);
                AdLoader newLoader = sameWorkerLoader != null ? sameWorkerLoader.loader : null;
                transferCache(record.loader, newLoader);
                reportShow(loader, 1);
            } else {
                // A live entry is dropped only if it was transfer-shown and this call removed it.
                // Otherwise it is left alone.
                if (!loader.isHasTransferShow() || !pool.remove(record)) {
                    continue;
                }
                reportShow(loader, 2);
            }
            // Reached only after a successful removal.
            cacheModified = true;
        }

        // Fires the hook only when this pass emptied the pool.
        if (cacheModified && pool.size() == 0) {
            onPoolEmpty(positionType);
        }
    }

    /**
     * Hook for subclasses, called when a removal leaves a pool empty. The argument is a position
     * type, or -1 when no entry was examined.
     */
    protected void onPoolEmpty(int positionType) {

    }

    /**
     * 在该广告的 worker 对应的缓存池中，找出 ecpm 最高的池首广告
     *
     * @param caching 比较的广告
     * @return 如果存在，则返回广告
     */
    private CacheItem findSameWorkerItem(CacheItem caching) {
        // Checks up to three pool keys taken from the loader's worker: the internal and visual
        // cache keys, each with a prefix, and the plain cache key. Without a worker all three are
        // empty strings.
        String internalKey = caching.loader.getTargetWorker() != null ? StringLookup.decode("") + caching.loader.getTargetWorker().getInternalCacheKey() : "";
        String visualKey = caching.loader.getTargetWorker() != null ? StringLookup.decode("") + caching.loader.getTargetWorker().getVisualCacheKey() : "";
        String roughKey = caching.loader.getTargetWorker() != null ? caching.loader.getTargetWorker().getCacheKey() : "";

        CacheItem replacer = null;
        try {
            // Iteration order over the map keys is unspecified. On equal ecpm the first pool found
            // keeps its head, because the comparison is strict.
            for (String key : cachePools.keySet()) {
                // Each match offers the head of its pool, and the head with the highest ecpm is
                // kept.
                if (key.equals(internalKey) || key.equals(visualKey) || key.equals(roughKey)) {
                    NavigableSet<CacheItem> pool = cachePools.get(key);
                    if (pool == null || pool.size() == 0) {
                        continue;
                    }
                    if (replacer == null) {
                        // first() throws NoSuchElementException if another thread empties the pool
                        // after the size check. The catch below then ends the whole search.
                        replacer = pool.first();
                    } else if (replacer.loader.getEcpm() < pool.first().loader.getEcpm()) {
                        replacer = pool.first();
                    }
                }
            }
        } catch (NoSuchElementException e) {
            // 遍历期间池子被清空
        }
        // Null when no pool matched or all matching pools were empty.
        return replacer;
    }

    /**
     * 按 sessionId 查找可用的缓存广告
     *
     * @param cacheKey    缓存池的key
     * @param sessionId   会话id
     * @param promoteMode 竞价模式
     * @return 广告
     */
    protected AdLoader findBySession(String cacheKey, String sessionId, int promoteMode) {
        // A null session means nothing can match. The cache key must be non-null for the map
        // lookup.
        if (sessionId == null) {
            return null;
        }
        if (!cachePools.containsKey(cacheKey)) {
            return null;
        }
        NavigableSet<CacheItem> pool = cachePools.get(cacheKey);
        if (pool == null) {
            return null;
        }
        // Read-only search. Stale entries are skipped, not removed, and quote counts are not
        // touched.
        for (CacheItem item : pool) {
            if (item.isExpired()) {
                continue;
            }
            AdLoader loader = item.loader;
            if (loader == null || loader.isHasTransferShow()) {
                continue;
            }

            // Returns the first live entry, in pool order, with the same session id and a matching
            // mode.
            if (sessionId.equals(loader.getSessionId()) && isModeMatch(loader, promoteMode)) {
                return loader;
            }
        }
        return null;
    }

    private boolean isModeMatch(AdLoader loader, int promoteMode) {
        // Mode 1 accepts bidding or multilevel loaders. Any other value accepts only loaders that
        // are neither.
        if (promoteMode == 1) {
            return loader.isBiddingMode() || loader.isMultilevelMode();
        } else {
            return !loader.isBiddingMode() && !loader.isMultilevelMode();
        }
    }

    /**
     * 获取所有缓存池
     *
     * @return 池子集合
     */
    protected Collection<? extends SortedSet<CacheItem>> allPools() {
        // Live view of the map's values. Pools added or removed later show up in it.
        return cachePools.values();
    }

    /**
     * 转移缓存广告
     *
     * @param reusableLoader 广告
     */
    private void transferCache(AdLoader reusableLoader, AdLoader respectiveLoader) {
        // Hands a dropped preload loader over to a replacement loader. Non-preload loaders are
        // never transferred.
        String message;
        // 配置未开启时不做转移
        if (!AdConfig.getInstance().isPoolSortEnabled()) {
            StringLookup.decode("");
            message = StringLookup.decode("") + reusableLoader.getSource().getSourceType() + StringLookup.decode("") + reusableLoader.getSceneAdId() + " " + reusableLoader.getPositionId() + " " + reusableLoader.getEcpmByProperty() + StringLookup.decode("");
            StringLookup.decode("");
            message = StringLookup.decode("") + reusableLoader.getSceneAdId() + " " + reusableLoader.getPositionId() + StringLookup.decode("");
            return;
        }
        StringLookup.decode("");
        StringLookup.decode("");
        // Only priority 0 preload loaders that have a target worker are transferred.
        // respectiveLoader may be null, for example when findSameWorkerItem found no replacement.
        if (reusableLoader != null && reusableLoader.getPriorityS() == 0) {
            StringLookup.decode("");
            message = StringLookup.decode("") + reusableLoader.getSource().getSourceType() + StringLookup.decode("") + reusableLoader.getSceneAdId() + " " + reusableLoader.getPositionId() + " " + reusableLoader.getEcpmByProperty() + StringLookup.decode("");
            if (reusableLoader.getTargetWorker() != null) {
                LoaderTransfer.transfer(reusableLoader, respectiveLoader);
            } else {
                StringLookup.decode("");
                StringLookup.decode("");
            }
            StringLookup.decode("");
            message = StringLookup.decode("") + reusableLoader.getSource().getSourceType() + StringLookup.decode("") + reusableLoader.getSceneAdId() + " " + reusableLoader.getPositionId() + " " + reusableLoader.getEcpmByProperty() + StringLookup.decode("");
            return;
        }
        StringLookup.decode("");
        message = StringLookup.decode("") + reusableLoader.getSource().getSourceType() + StringLookup.decode("") + reusableLoader.getSceneAdId() + " " + reusableLoader.getPositionId() + " " + reusableLoader.getEcpmByProperty() + StringLookup.decode("");
    }


    /**
     * removeType tells why the entry left. Callers pass 1 for expired and 2 for shown through a
     * transfer.
     */
    private void reportShow(AdLoader loader, int removeType) {
        if (loader == null) {
            return;
        }

        StatisticsAdBean bean = loader.getStatisticsAdBean();
        String scene = null;
        // The scene is the worker's show cache key. It stays null without a worker.
        if (loader.getTargetWorker() != null) {
            scene = loader.getTargetWorker().getShowCacheKey();
        }

        // When the scene is set, the bean gets a description of that pool, which is the pool under
        // that key, not necessarily the one being cleaned.
        if (!TextUtils.isEmpty(scene)) {
            bean.setCachePoolStrWhenAdShow(describePool(scene));
        }

        // Always reports, even when the scene is null.
        CacheStatistics.reportCacheRemoved(bean, scene, removeType, loader.getPositionId());
    }

    /**
     * 裁剪缓存池，仅留最优良的
     */
    private void trimPool(NavigableSet<CacheItem> pool, AdLoader forecast) {
        // Trimming can be switched off per instance through disabled.
        if (disabled) {
            return;
        }

        if (pool == null || pool.size() < 1) {
            return;
        }
        // 当前需要评估的计划
        AdLoader strategy = null;
        // Without a guide loader, the pool's first entry plays that role.
        if (forecast == null) {
            strategy = pool.first().loader;
        } else {
            strategy = forecast;
        }

        // Trimming runs only when the pool is larger than the configured limit.
        int supportPoolSize = AdConfig.getInstance().getPoolSizeLimit();

        if (pool.size() > supportPoolSize) {
            // 修剪缓存池子
            ConcurrentSkipListSet<CacheItem> trimmedPool = new ConcurrentSkipListSet<>();

            StringLookup.decode("");
            String message = StringLookup.decode("") + supportPoolSize + StringLookup.decode("") + pool.size();

            // Captured before any removal. Expired and trimmed preload entries are transferred to
            // this head loader.
            CacheItem topItem = pool.first();
            AdLoader topLoader = topItem.loader;

            List<CacheItem> sortedPool = new ArrayList<>();

            // Splits the pool into a keep set and a group of preload candidates. Items that are
            // not cache loaders are always kept.
            for (CacheItem record : pool) {
                AdLoader targetLoader = record.loader;

                if (!targetLoader.isCache()) {
                    trimmedPool.add(record);
                    continue;
                }

                // Expired entries are removed and transferred, not kept.
                if (record.isExpired()) {
                    boolean remove = pool.remove(record);
                    StringLookup.decode("");
                    message = StringLookup.decode("") + targetLoader.getSceneAdId() + StringLookup.decode("") + targetLoader.getPositionId() + StringLookup.decode("") + targetLoader.getEcpmByProperty() + StringLookup.decode("") + remove + StringLookup.decode("") + Integer.toHexString(record.hashCode());
                    transferCache(targetLoader, topLoader);
                    continue;
                }

                // Only preload entries, meaning priority 0 and not transfer-shown, compete for the
                // limit. Every other live entry is kept as is.
                if (targetLoader.getPriorityS() == 0 && !targetLoader.isHasTransferShow()) {
                    sortedPool.add(record);
                } else {
                    trimmedPool.add(record);
                }
            }

            // Sorts candidates by ecpm, highest first. On equal ecpm the later creation time comes
            // first.
            Collections.sort(sortedPool, (o1, o2) -> {
                double ecpm1 = o1.loader.getEcpm();
                double ecpm2 = o2.loader.getEcpm();

                if (ecpm1 > ecpm2) {
                    return -1;
                } else if (o1.loader.getEcpm() < o2.loader.getEcpm()) {
                    return 1;
                }
                return o1.getCreateTime() <= o2.getCreateTime() ? 1 : -1;
            });

            StringLookup.decode("");
            message = StringLookup.decode("") + sortedPool.size();

            // The limit applies only to the preload group, so the pool may remain larger than it.
            // For example, with a limit of 3 and preload ecpms 9, 8, 7, 6, 5 plus one prioritized
            // entry, 9, 8, 7 and the prioritized entry stay. Then 6 and 5 go, unless they are
            // protected.
            if (sortedPool.size() > supportPoolSize) {
                int index = 0;

                for (CacheItem record : sortedPool) {

                    index++;
                    // The top entries, up to the limit, are kept without further checks.
                    if (index <= supportPoolSize) {
                        trimmedPool.add(record);
                        continue;
                    }

                    AdLoader loader = record.loader;

                    boolean sameWorker = false;
                    boolean replaceWorker = false;
                    boolean isQuoted = false;

                    // Entries beyond the limit survive if the guide's worker or their own
                    // show-cache worker is still using them, or if they have already been quoted.
                    sameWorker = strategy.getTargetWorker() != null && strategy.getTargetWorker().isUsingLoader(loader);
                    replaceWorker = loader.getShowCacheAdWorker() != null && loader.getShowCacheAdWorker().isUsingLoader(loader);
                    isQuoted = loader.getCacheQuoteCount() > 0;

                    if (!sameWorker && !replaceWorker && !isQuoted) {
                        // Surplus entries are removed from the pool and transferred to the head
                        // loader.
                        boolean remove = pool.remove(record);
                        StringLookup.decode("");
                        message = StringLookup.decode("") + loader.getSceneAdId() + StringLookup.decode("") + loader.getPositionId() + StringLookup.decode("") + loader.getEcpmByProperty() + StringLookup.decode("") + remove + StringLookup.decode("") + Integer.toHexString(record.hashCode());

                        transferCache(loader, topLoader);
                    } else {
                        trimmedPool.add(record);
                        StringLookup.decode("");
                        message = StringLookup.decode("") + loader.getSceneAdId() + StringLookup.decode("") + loader.getPositionId() + StringLookup.decode("") + loader.getEcpmByProperty() + StringLookup.decode("") + Integer.toHexString(record.hashCode());
                    }
                }
            } else {
                // Within the limit, every preload candidate is kept.
                trimmedPool.addAll(sortedPool);
            }

            // The live set is rewritten only when the keep set is non-empty and its size differs
            // from the pool's.
            if (trimmedPool.size() > 0 && trimmedPool.size() != pool.size()) {
                // Clear and refill use the same set instance, so references that other code holds
                // to this pool stay valid.
                pool.clear();
                pool.addAll(trimmedPool);
            }

            if (CoreDebugSwitch.isDebug()) {
                for (CacheItem record : pool) {
                    AdLoader loader = record.loader;
                    StringLookup.decode("");
                    message = StringLookup.decode("") + loader.getSceneAdId() + StringLookup.decode("") + loader.getPositionId() + StringLookup.decode("") + Integer.toHexString(record.hashCode()) + StringLookup.decode("") + (loader.getPriorityS() == 0) + StringLookup.decode("") + ((SystemClock.elapsedRealtime() - record.getCreateTime()) / 1000) + StringLookup.decode("") + loader.getEcpm();
                }
            }
        }
    }

    /**
     * Holder class. The JVM creates these four shared instances together when any accessor first
     * touches it.
     */
    private static class Singletons {
        private static final HighEcpmOperate selector = new HighEcpmCache();
        private static final AdPoolStrategy strategy = new SceneStrategyImpl();
        private static final AdCodeCacheOperate recycler = new AdCodeShareCache();
        private static final AdLoaderCache policy = new BottomAdCache();
    }

    /**
     * 获取策略单例
     *
     * @return AdPoolStrategy
     */
    public static AdPoolStrategy defaultStrategy() {
        // Shared scene strategy built with the default constructor.
        return Singletons.strategy;
    }


    /**
     * 获取高价缓存单例
     *
     * @return HighEcpmOperate
     */
    public static HighEcpmOperate selector() {
        return Singletons.selector;
    }


    /**
     * 获取底部广告缓存单例
     *
     * @return AdLoaderCache
     */
    public static AdLoaderCache policy() {
        return Singletons.policy;
    }


    /**
     * 获取广告码缓存单例
     *
     * @return AdCodeCacheOperate
     */
    public static AdCodeCacheOperate recyclerInstance() {
        return Singletons.recycler;
    }


    /**
     * 获取高价缓存实例
     *
     * @param pos 广告位pos id
     * @return HighEcpmOperate
     */
    public static HighEcpmOperate selectorFor(String pos) {
        // Creates a new instance for each call, keyed by a prefix plus pos. Calls with the same
        // pos do not share state.
        return new HighEcpmCache(StringLookup.decode("") + pos);
    }

    /**
     * 获取底部广告缓存实例
     *
     * @param pos 广告位pos id
     * @return AdLoaderCache
     */
    public static AdLoaderCache policyFor(String pos) {
        // Creates a new instance for each call, as selectorFor does. The prefix is joined to pos.
        return new BottomAdCache(StringLookup.decode("") + pos);
    }

    /**
     * 获取场景策略实例
     *
     * @param positionId 广告位positionId
     * @return AdPoolStrategy
     */
    public static AdPoolStrategy forScene(String positionId) {
        // Creates a new scene strategy for the given position on each call, with the extra flag
        // set to true.
        return new SceneStrategyImpl(positionId, true);
    }

    /**
     * Lists the position ids in the pool under tag, in pool order. An unknown tag yields only the
     * opening text.
     */
    public String describePool(String tag) {
        StringBuilder builder = new StringBuilder(StringLookup.decode(""));

        // The lookup uses the tag as a cache key directly, so it must be non-null.
        NavigableSet<CacheItem> records = cachePools.get(tag);

        if (records != null) {
            builder.append(StringLookup.decode(""));
            builder.append(tag);
            builder.append(StringLookup.decode(""));
            for (CacheItem item : records) {
                builder.append(item.loader.getPositionId());
                builder.append(StringLookup.decode(""));
            }
        }

        return builder.toString();
    }

}
