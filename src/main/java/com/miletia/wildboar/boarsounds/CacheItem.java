/*
 * Holds one key's state, which AudioCacheMap stores, writes as JSON and copies on merge; empty()
 * and copy() make new objects, so changing them changes no stored entry.
 */
package com.miletia.wildboar.boarsounds;

// One cached key's entry: where its file is, whether it is ready and how its download stands.
public class CacheItem {
    /**
     * Status READY is separate from the ready flag: a fresh entry has status READY with ready
     * false.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean ready;
    public Status status = Status.READY;
    // Priority flags: of a full map, an entry with the lowest value is dropped first.
    public int priority;

    // What getItem gives for a key with no entry.
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.ready = ready;
        item.status = status;
        item.priority = priority;
        return item;
    }
}
