/*
 * Declares what a bound client can ask of the cache service. It can change an entry's status,
 * ready flag or priority, start or delete a download, and look entries up by key, which is the
 * file's URL.
 */
package com.miletia.wildboar.boarsounds;

import android.app.PendingIntent;

// The cache calls that AudioCacheService offers to bound clients.
public interface AudioCacheApi {
    interface AudioCacheStatusListener {
        /**
         * In the tests, status changes reach this listener, but ready and priority changes do not.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void updateItem(String key, int flags, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemReady(String key, boolean ready);
    void setItemPriority(String key, int flags);
    boolean download(String key);
    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean containsItem(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemName(String key);
    String getCacheDirectory();
    // Sets the listener that hears of each status change beside the broadcasts.
    void setStatusListener(AudioCacheStatusListener listener);
}
