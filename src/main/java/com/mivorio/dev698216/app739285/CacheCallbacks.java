/*
 * Declares a listener told when a cached entry, by key and kind, finishes loading.
 */
package com.mivorio.dev698216.app739285;

public interface CacheCallbacks {
    interface CacheLoadListener {
        void onLoaded(String cacheKey, CacheItem.CacheItemKind kind);
    }
}
