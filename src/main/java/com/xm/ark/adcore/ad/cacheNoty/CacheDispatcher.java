/*
 * Picks at most one cached ad per ad position type from two ad pools and passes the result to a
 * callback. dispatch asks a composite source to collect. That source queries the secondary pool
 * and then the primary pool, runs each candidate through a chain of three filters, and merges the
 * per-pool picks by position type, keeping the higher ecpm. When assess is set, ties and flagged
 * items mark entries invalid, and those entries are dropped before the map is returned. Each
 * filter reads the global frequency config from AdConfigCache on every call, so config changes
 * apply on the next dispatch.
 */
package com.xm.ark.adcore.ad.cacheNoty;

import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.cache.CacheItem;
import com.xm.ark.adcore.ad.loader.cache.AdConfigCache;
import com.xm.ark.adcore.ad.loader.cache.AdPoolCache;
import com.xm.ark.adcore.ad.loader.config.GlobalConfigBean;
import com.xmiles.step_xmiles.StringLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

class CacheDispatcher {
    private static final String logTag = StringLookup.decode("");
    private final CacheCallback callback;
    /**
     * Head of the filter chain built in the constructor. Each filter asks its downstream filter
     * first, so checks run from the tail (show interval) to the head (transfer shown).
     */
    private final Filter filterChain;
    /**
     * Composite of the secondary and primary pool sources, in that order; the order decides which
     * item is the incumbent on ecpm ties.
     */
    private final Source source;

    /**
     * Accepts only when the global config has an entry for the loader's position type and the
     * loader's ecpm is at least that entry's minEcpm. For example, type 3 with ecpm 12.5 passes a
     * minEcpm of 10 and fails a minEcpm of 15. A missing config, a missing entry list or no entry
     * for the type all reject.
     */
    private static final class EcpmThresholdFilter extends BaseFilter {
        public EcpmThresholdFilter(Filter next) {
            super(next);
        }

        @Override
        public boolean accept(CacheItem item) {
            boolean isAccept = true;
            // Downstream filters run first; this filter's own check is skipped once any of them
            // has rejected the item.
            if (next != null) {
                isAccept = next.accept(item);
            }
            if (isAccept) {
                AdLoader adLoader = item.loader;
                final int positionType = adLoader.getPositionType();
                final double ecpm = adLoader.getEcpm();

                // 没有对应广告位类型的配置时不通过
                boolean matched = false;
                boolean hit = false;
                final GlobalConfigBean.AdFrequencyConfig frequencyConfig = getFrequencyConfig();
                if (frequencyConfig != null) {
                    final List<GlobalConfigBean.PositionEcpmConfig> configs = frequencyConfig.ecpmConfigs;
                    if (configs != null) {
                        for (GlobalConfigBean.PositionEcpmConfig config : configs) {
                            // Only the first entry matching the position type decides; break skips
                            // any later entries for the same type.
                            if (positionType == config.positionType) {
                                matched = true;
                                hit = ecpm >= config.minEcpm;
                                StringLookup.decode("");
                                final String message = StringLookup.decode("")
                                        + positionType
                                        + StringLookup.decode("")
                                        + adLoader.getPositionId()
                                        + StringLookup.decode("") + ecpm
                                        + StringLookup.decode("") + config.minEcpm
                                        + StringLookup.decode("") + StringLookup.decode(hit ? "" : "");
                                break;
                            }
                        }
                    }
                }
                // hit stays false when nothing matched, so unmatched position types are rejected
                // rather than let through.
                isAccept = hit;
                if (!matched) {
                    StringLookup.decode("");
                    final String message = StringLookup.decode("")
                            + positionType
                            + StringLookup.decode("")
                            + adLoader.getPositionId()
                            + StringLookup.decode("") + ecpm
                            + StringLookup.decode("");
                }
            }
            return isAccept;
        }
    }

    /**
     * Rejects expired items, and otherwise accepts an item only once it has sat in the cache for
     * at least the configured interval. For example, an item created 12 minutes ago with a 10
     * minute interval gives 720000 ms >= 600000 ms and is accepted; at 8 minutes it is rejected.
     */
    private static final class ShowIntervalFilter extends BaseFilter {
        public ShowIntervalFilter(Filter next) {
            super(next);
        }

        @Override
        public boolean accept(CacheItem item) {
            boolean isAccept = true;
            if (next != null) {
                isAccept = next.accept(item);
            }
            if (isAccept) {
                final int intervalMinutes;
                final GlobalConfigBean.AdFrequencyConfig config = getFrequencyConfig();
                if (config != null) {
                    intervalMinutes = config.cacheIntervalMinutes;
                } else {
                    // Default interval of 10 minutes when the global config or its frequency
                    // config is absent.
                    intervalMinutes = 10;
                }
                final long time = item.getCreateTime();
                // Elapsed milliseconds on the elapsedRealtime clock, so getCreateTime must be
                // recorded on that same clock. The minute threshold is multiplied by a long
                // constant so large configured values cannot overflow int.
                final long duration = SystemClock.elapsedRealtime() - time;
                final int positionType = item.loader.getPositionType();
                final String positionId = item.loader.getPositionId();
                // Expiry wins over the interval: an expired item is rejected however long it has
                // waited.
                if (item.isExpired()) {
                    StringLookup.decode("");
                    final String message = StringLookup.decode("")
                        + positionType
                        + StringLookup.decode("")
                        + positionId
                        + StringLookup.decode("") + duration / 1000
                        + StringLookup.decode("");
                    isAccept = false;
                } else {
                    // 间隔按分钟配置
                    isAccept = duration >= intervalMinutes * 60000L;
                    StringLookup.decode("");
                    final String message = StringLookup.decode("")
                        + positionType
                        + StringLookup.decode("")
                        + positionId
                        + StringLookup.decode("") + duration / 1000
                        + StringLookup.decode("") + intervalMinutes
                        + StringLookup.decode("") + StringLookup.decode(isAccept ? "" : "");
                }
            }
            return isAccept;
        }
    }

    /**
     * Rejects any item whose loader reports a transfer show. As the head of the chain, this check
     * runs last.
     */
    private static final class TransferShownFilter extends BaseFilter {
        public TransferShownFilter(Filter next) {
            super(next);
        }

        @Override
        public boolean accept(CacheItem item) {
            boolean isAccept = true;
            if (next != null) {
                isAccept = next.accept(item);
            }
            if (isAccept) {
                // Rejection depends only on isHasTransferShow; position type and id take no part
                // in the decision.
                isAccept = !item.loader.isHasTransferShow();
                StringLookup.decode("");
                final String message = StringLookup.decode("")
                        + item.loader.getPositionType()
                        + StringLookup.decode("")
                        + item.loader.getPositionId()
                        + StringLookup.decode("") + item.loader.isHasTransferShow()
                        + StringLookup.decode("") + StringLookup.decode(isAccept ? "" : "");
            }
            return isAccept;
        }
    }

    /**
     * Collects from AdPoolCache.recyclerInstance(). Within each sorted set it walks in set order
     * and takes the first candidate that passes the filters, so each set yields at most one item.
     * Per position type, the first pick is kept. When assess is set, a flagged pick overwrites an
     * earlier one so the flag reaches the composite's pruning.
     */
    private static final class PrimaryPoolSource implements Source {
        @Override
        public HashMap<Integer, CacheItem> collect(final Filter filterChain, final boolean assess) {

            final Collection<? extends SortedSet<CacheItem>> cacheItems = AdPoolCache.recyclerInstance().getAllPools();
            // An empty pool collection only leads to an empty map being returned; control flow is
            // unchanged here.
            if (cacheItems.size() == 0) {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            //广告位的缓存，保证同一个广告位置，只有一条缓存
            final HashMap<Integer, CacheItem> group = new HashMap<>();

            for (SortedSet<CacheItem> subSet : cacheItems) {
                for (CacheItem candidate : subSet) {
                    if (filterChain.accept(candidate)) {
                        final AdLoader loader = candidate.loader;

                        final int positionType = loader.getPositionType();
                        // A flagged candidate replaces any existing entry for its type, unlike the
                        // unflagged case, which keeps the first one found.
                        if (assess && candidate.isInvalid()) {
                            StringLookup.decode("");
                            final String message = StringLookup.decode("")
                                    + loader.getPositionType()
                                    + StringLookup.decode("")
                                    + loader.getPositionId()
                                    + StringLookup.decode("")
                                    + loader.getEcpm()
                                    + StringLookup.decode("");
                            group.put(positionType, candidate);
                        } else if (group.get(positionType) == null) {
                            StringLookup.decode("");
                            final String message = StringLookup.decode("")
                                    + loader.getPositionType()
                                    + StringLookup.decode("")
                                    + loader.getPositionId()
                                    + StringLookup.decode("")
                                    + loader.getEcpm();
                            group.put(positionType, candidate);
                        }
                        // Stops scanning this set after the first accepted candidate, whether or
                        // not it was stored, so lower-ordered items in the same set are never
                        // tested.
                        break;
                    }
                }
            }

            // This walk only reads the map; the group is returned unchanged.
            if (group.size() > 0) {
                for (Integer key : group.keySet()) {
                    final CacheItem item = group.get(key);
                    final AdLoader loader = item != null ? item.loader : null;
                    if (loader != null) {
                        StringLookup.decode("");
                        final String message = StringLookup.decode("")
                                + key + StringLookup.decode("") + loader.getPositionId()
                                + StringLookup.decode("") + loader.getEcpm();
                    }
                }
            } else {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            return group;
        }
    }

    /**
     * Same selection logic as the primary source, but reading AdPoolCache.selector(); edits to one
     * collect method should be mirrored in the other.
     */
    private static final class SecondaryPoolSource implements Source {
        @Override
        public HashMap<Integer, CacheItem> collect(final Filter filterChain, final boolean assess) {

            final Collection<? extends SortedSet<CacheItem>> cacheItems = AdPoolCache.selector().getAllPools();
            if (cacheItems.size() == 0) {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            //广告位的缓存，保证同一个广告位置，只有一条缓存
            final HashMap<Integer, CacheItem> group = new HashMap<>();

            for (SortedSet<CacheItem> subSet : cacheItems) {
                for (CacheItem candidate : subSet) {
                    if (filterChain.accept(candidate)) {
                        final AdLoader loader = candidate.loader;

                        final int positionType = loader.getPositionType();
                        if (assess && candidate.isInvalid()) {
                            StringLookup.decode("");
                            final String message = StringLookup.decode("")
                                    + loader.getPositionType()
                                    + StringLookup.decode("")
                                    + loader.getPositionId()
                                    + StringLookup.decode("")
                                    + loader.getEcpm()
                                    + StringLookup.decode("");
                            group.put(positionType, candidate);
                        } else if (group.get(positionType) == null) {
                            StringLookup.decode("");
                            final String message = StringLookup.decode("")
                                    + loader.getPositionType()
                                    + StringLookup.decode("")
                                    + loader.getPositionId()
                                    + StringLookup.decode("")
                                    + loader.getEcpm();
                            group.put(positionType, candidate);
                        }
                        break;
                    }
                }
            }

            if (group.size() > 0) {
                for (Integer key : group.keySet()) {
                    final CacheItem item = group.get(key);
                    final AdLoader loader = item != null ? item.loader : null;
                    if (loader != null) {
                        StringLookup.decode("");
                        final String message = StringLookup.decode("")
                                + key + StringLookup.decode("") + loader.getPositionId()
                                + StringLookup.decode("") + loader.getEcpm();
                    }
                }
            } else {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            return group;
        }
    }

    private static final class CompositeSource implements Source {
        private final List<Source> sources;

        private CompositeSource(final Source... sources) {
            // Arrays.asList gives a fixed-size list in argument order, and that order sets which
            // source's item becomes the incumbent during merging.
            this.sources = Arrays.asList(sources);
        }

        /**
         * Merges one candidate into dest for its position type. A higher candidate ecpm replaces
         * the current entry: current 8.0 against candidate 9.5 swaps in the candidate. A lower
         * ecpm keeps the current entry and ignores the candidate's flag. On a tie with assess set,
         * either item being flagged flags the current entry. On a tie without assess, the
         * later-created item wins.
         */
        private void keepBetter(final HashMap<Integer, CacheItem> dest,
            final Integer positionType, final CacheItem candidate,
            final boolean assess) {

            final boolean containKey = dest.containsKey(positionType);
            if (!containKey) {
                dest.put(positionType, candidate);
            } else {
                final CacheItem current = dest.get(positionType);
                // A missing current item or loader counts as ecpm 0.0, so any positive candidate
                // replaces it. The candidate's loader, however, is dereferenced without a check.
                final double currentEcpm = current != null && current.loader != null
                    ? current.loader.getEcpm() : 0.0d;
                final int compare = Double.compare(candidate.loader.getEcpm(), currentEcpm);
                if (compare > 0) {
                    //替换为新的缓存
                    dest.put(positionType, candidate);
                } else if (compare == 0) {
                    // With assess set, a tie never swaps the entry; only the flag can change, and
                    // it later removes the whole position type in pruneFlagged.
                    if (assess) {
                        //任一缓存已标记，则将当前缓存标记为不可用
                        if (current.isInvalid() || candidate.isInvalid()) {
                            // The flag is set on the same CacheItem object the pool set holds,
                            // since the maps store the references taken while iterating the pools.
                            current.setInvalid(true);
                        }
                    }
                    else {
                        //ecpm相同时保留较晚缓存的
                        if (current.getCreateTime() < candidate.getCreateTime()) {
                            dest.put(positionType, candidate);
                        }
                    }
                }
            }
        }

        /**
         * Removes every flagged entry. Keys are gathered first and removed afterwards because
         * removing from a HashMap while iterating its entrySet would throw
         * ConcurrentModificationException.
         */
        private void pruneFlagged(final HashMap<Integer, CacheItem> dest) {
            if (null != dest && dest.size() > 0) {
                final List<Integer> dirty = new ArrayList<>();
                for (Map.Entry<Integer, CacheItem> next : dest.entrySet()) {
                    // Assumes every value in the map is non-null; a null value would throw here.
                    if (next.getValue().isInvalid()) {
                        dirty.add(next.getKey());
                    }
                }
                if (dirty.size() > 0) {
                    for (Integer positionType : dirty) {
                        final CacheItem removed = dest.remove(positionType);
                        if (removed != null) {
                            final AdLoader loader = removed.loader;
                            // The label depends on the loader's pool flags; the share-pool flag is
                            // checked before the high-ecpm flag.
                            final String prefix = StringLookup.decode(loader.isAdCodeSharePoolCache() ?
                                "" :
                                loader.isHighEcpmPoolCache() ?
                                    "" :
                                    "");
                            StringLookup.decode("");
                            final String message = StringLookup.decode("")
                                + prefix + StringLookup.decode("")
                                + positionType + StringLookup.decode("")
                                + loader.getSceneAdId() + StringLookup.decode("")
                                + loader.getPositionId() + StringLookup.decode("")
                                + loader.getEcpm() + StringLookup.decode("");
                        }
                    }
                }
            }
        }

        /**
         * Merges each source's map in list order through keepBetter. When assess is set, flagged
         * entries are then pruned, so the caller only receives unflagged items.
         */
        @Override
        public HashMap<Integer, CacheItem> collect(final Filter filterChain, final boolean assess) {
            final HashMap<Integer, CacheItem> candidates = new HashMap<>();
            for (Source source : sources) {
                // A source returning null is skipped rather than failing the merge.
                final HashMap<Integer, CacheItem> subItems = source.collect(filterChain, assess);
                if (null != subItems) {
                    for (HashMap.Entry<Integer, CacheItem> subItem : subItems.entrySet()) {
                        keepBetter(candidates, subItem.getKey(), subItem.getValue(), assess);
                    }
                }
            }
            if (assess) {
                pruneFlagged(candidates);
            }
            logCache(candidates);
            return candidates;
        }
    }

    /**
     * Produces a map from position type to the single item chosen for it, using the given filter
     * chain and assess mode.
     */
    private interface Source {
        HashMap<Integer, CacheItem> collect(Filter filterChain, boolean assess);
    }

    private interface Filter {
        boolean accept(CacheItem cacheItem);
    }

    /**
     * Holds the downstream filter. Subclasses consult it before their own check, which makes the
     * chain a logical AND evaluated from the tail.
     */
    private abstract static class BaseFilter implements Filter {
        protected Filter next;

        public BaseFilter(final Filter next) {
            this.next = next;
        }

        /**
         * Returns null when either the global config or its frequency config is missing. Callers
         * treat null as "no config": the ecpm filter rejects, and the interval filter falls back
         * to 10 minutes.
         */
        protected GlobalConfigBean.AdFrequencyConfig getFrequencyConfig() {
            return AdConfigCache.getGlobalConfig() != null ?
                AdConfigCache.getGlobalConfig().adFrequencyConfig : null;
        }
    }

    /**
     * Wraps filters innermost first, giving the chain TransferShown -> EcpmThreshold ->
     * ShowInterval. Because each filter delegates first, ShowInterval actually runs first.
     */
    public CacheDispatcher(final CacheCallback callback) {
        this.callback = callback;

        Filter rootFilter = new ShowIntervalFilter(null);
        rootFilter = new EcpmThresholdFilter(rootFilter);
        rootFilter = new TransferShownFilter(rootFilter);
        this.filterChain = rootFilter;

        final List<Source> sources = new ArrayList<>();
        // Secondary is added before primary, so on ecpm ties the secondary pool's item is the
        // incumbent that keepBetter keeps or flags.
        sources.add(new SecondaryPoolSource());
        sources.add(new PrimaryPoolSource());
        this.source = new CompositeSource(sources.toArray(new Source[]{}));
    }

    @WorkerThread
    void dispatch() {
        final HashMap<Integer, CacheItem> qualified = source.collect(filterChain, true);
        if (callback != null) {
            final HashMap<Integer, CacheItem> reported = null == qualified ? new HashMap<>() : qualified;
            callback.onResult(reported);
        }
    }

    /**
     * Walks the final map without changing it; entries with a null item or loader are skipped.
     */
    private static void logCache(final HashMap<Integer, CacheItem> result) {
        if (result.size() > 0) {
            for (Integer key : result.keySet()) {
                final CacheItem item = result.get(key);
                final AdLoader loader = item != null ? item.loader : null;
                if (loader != null) {
                    final String prefix = StringLookup.decode(loader.isAdCodeSharePoolCache() ?
                        "" :
                        loader.isHighEcpmPoolCache() ?
                            "" :
                            "");
                    final String message = StringLookup.decode("")
                            + prefix + StringLookup.decode("")
                            + key + StringLookup.decode("")
                            + loader.getSceneAdId() + StringLookup.decode("")
                            + loader.getPositionId() + StringLookup.decode("")
                            + loader.getEcpm();
                }
            }
        } else {
            StringLookup.decode("");
        }
    }
}
