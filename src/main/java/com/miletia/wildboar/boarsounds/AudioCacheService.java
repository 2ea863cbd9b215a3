/*
 * Runs an Android service that keeps a map from remote audio URIs to locally cached files. It
 * starts helper services to download files, to load the map from a named file and to save it back.
 * Requests come in through start intents and the public AudioCacheApi methods. Results return as
 * local broadcasts, which four inner receivers use to update the current map, the pending-download
 * set and the active-download count before rebroadcasting AudioCache events to clients. A static
 * filename-to-map registry lets instances share one map per file, and a foreground notification is
 * held while downloads run.
 */
package com.miletia.wildboar.boarsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCache manages a cache of downloaded audio files.
//    * Starts FileDownloader to download files.
//    * Loads/saves the current AudioCacheMap via AudioCacheLoader and AudioCacheSaver.
//    * AudioCacheMap tracks key->path, ready status, and download completion.
//
public class AudioCacheService extends Service implements AudioCacheApi {
    // Cache maps shared between instances of this service, by filename.
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Receiver for saver results, paired with savingFilename, which names the file whose save is
     * in progress. An empty string means no save is running. startSaver ignores a second save of
     * the same name until a SAVED, CANCELLED or ERROR broadcast for that name clears it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    /**
     * Receiver for loader results, paired with loadingFilename, which names the file currently
     * being loaded. loadCache skips a request for that same name, and a LOADED broadcast is
     * adopted only if its name matches this field or currentFilename.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    /**
     * Created and registered once in onCreate, and unregistered and set to null in onDestroy. The
     * null check in onCreate relies on that reset.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * map other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Reports the result of deleting a cached file.
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Invoked with the outcome of a deletion the map performed. It reports success as a
        // DELETED broadcast and failure as an ERROR broadcast whose message includes the path.
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            // The early return keeps the success and failure broadcasts exclusive, so one deletion
            // yields exactly one broadcast.
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Every instance starts with a private default map. selectCache or a merge-and-delete load
     * later replaces it with a map shared through the registry. onDestroy sets it to null, which
     * is why the query and update methods below test for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Built lazily by getNotificationBuilder and reused. Progress updates change the text and
     * progress of this same builder rather than creating a new notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose download has been requested or reported as running. The field is set back to null
     * whenever its last key is removed, so every reader must treat null as empty, as isPending
     * does.
     */
    private Set<String> pendingDownloads;
    // number of active downloads
    private int activeDownloads;
    // Timestamps
    private long lastSaveTime;
    /**
     * Compared by hasChanges. Both start at zero, so nothing counts as changed until the status
     * listener or a load records a change time.
     */
    private long lastChangeTime;
    // Broadcaster for sending updates
    LocalBroadcastManager broadcastManager;
    // notification manager for download notifications
    private NotificationManager notificationManager;

    // Secondary status handler, called in addition to broadcasted updates.
    private AudioCacheApi.AudioCacheStatusListener clientListener;

    // Name of current cacheMap.
    String currentFilename = "";
    // Cache file to load once the current save has finished.
    private String queuedFilename = "";

    /**
     * Capacity passed to every freshly created map, both here and in onCreate and selectCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each bind wraps this instance in a new ServiceBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Because onUnbind returns true, the system calls onRebind rather than onBind when new
        // clients bind after all earlier clients have unbound.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both managers must be set before any receiver is registered or any broadcast is sent,
        // since every broadcast method uses broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Send updates using Oreo-compatible Notifications...
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26. The id "audio_cache" must match the
            // channel id in getNotificationBuilder, or download notifications would have no
            // channel on those versions.
            NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen,
            // keeps the ongoing download notification unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually created a map already. The check also replaces the
        // EMPTY sentinel so the service never works on that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Create new default (empty) cacheMap.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaches this service's listener so the map's status changes go through statusListener.
        // Every map that is later made current gets the same listener again.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, which prevents double
        // registration on one instance. The five downloader actions cover start, completion,
        // progress, cancellation and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.wildboar.boarsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter. Adding
            // CATEGORY_DEFAULT lets the helpers' broadcasts that carry that category reach this
            // receiver.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // No save is in progress when the receiver is first registered.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // The updater reports on downloads stored into a non-current cache map. Its terminal
        // events release the pending key and active count just like the downloader's.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    //-------------------------------------------------------------
    // Ensures that foreground task notification is displayed whenever
    // a request is received so service is not killed for
    // resource contention (primarily at start of playback).
    private void startForegroundNotification(Notification notification) {
        // Each call raises activeDownloads by one. A matching decrement happens in the DOWNLOADED,
        // CANCELLED or ERROR handlers. All calls use the same notification id, so repeated calls
        // replace one notification instead of adding more.
        activeDownloads++;
        // Promotes the service to the foreground so the system is less likely to stop it while a
        // download runs. stopForeground(true) reverses this once the count reaches zero.
        startForeground(R.id.audio_download_notification, notification);
    }
    //-------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced without a null check, so every start intent must carry one of
        // the AudioCache actions.
        String action = intent.getAction();
        if(action.equals("com.miletia.wildboar.boarsounds.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.miletia.wildboar.boarsounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Save if no "ONLY_IF_CHANGED" flag, or if there are changes.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.miletia.wildboar.boarsounds.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is set, the save runs only if a change is newer than the last
            // save. For example, lastChangeTime 5000 and lastSaveTime 6000 skip the save, while
            // lastChangeTime 7000 would save.
            if(!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.miletia.wildboar.boarsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Uses the same fallback as saving. loadCache ignores an empty name or a name that is
            // already loading.
            loadCache(filename);
        } else if (action.equals("com.miletia.wildboar.boarsounds.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.miletia.wildboar.boarsounds.AudioCache.action.DOWNLOAD")) {
            // Both flags default to false. AUTOPLAY_INTENT may be absent, in which case the
            // downloader receives no autoplay intent.
            boolean overwrite = intent.getBooleanExtra("com.miletia.wildboar.boarsounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.wildboar.boarsounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.miletia.wildboar.boarsounds.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded here. Clients learn the outcome only through the
            // broadcasts sent along the way.
            downloadItem(
                    intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI"),
                    overwrite,
                    autoplay,
                    autoplayIntent);
        } else if (action.equals("com.miletia.wildboar.boarsounds.AudioCache.action.DELETE")) {
            // A key that is not cached, or a device without connectivity, leaves the cache
            // unchanged.
            deleteItem(
                    intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending, so onStartCommand never sees a null redelivered intent
        // from a restart.
        return START_NOT_STICKY;
    }

    //-------------------------------------------------------------
    // Modify cache map
    //-------------------------------------------------------------
    public final void updateItem(String key, int flags, CacheItem.Status status) {
        // These four setters delegate to the current map and become no-ops once onDestroy has
        // cleared it.
        if (cacheMap != null) {
            cacheMap.update(key, flags, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemReady(String key, boolean ready) {
        if (cacheMap != null) {
            cacheMap.setReady(key, ready);
        }
    }

    public final void setItemPriority(String key, int flags) {
        if (cacheMap != null) {
            cacheMap.setPriority(key, flags);
        }
    }

    // Status update handler: updates lastChangeTime, broadcasts the
    // status change and passes it on to the client listener, if any.
    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        // Shared by every map this service makes current, so any status change from the active map
        // is timestamped, broadcast and forwarded.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Recording the time here is what makes hasChanges true, which in turn drives the save
            // in saveIfChanged and the ONLY_IF_CHANGED path.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // Copying the field into a local first means a setStatusListener(null) between the
            // check and the call cannot leave a null receiver.
            AudioCacheApi.AudioCacheStatusListener listener = clientListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Replaces any earlier client listener, and null removes it. The STATUS_CHANGE broadcast is
     * sent either way.
     */
    public final void setStatusListener(AudioCacheApi.AudioCacheStatusListener listener) {
        clientListener = listener;
    }

    //  do not overwrite existing file
    public final boolean download(final String key) {
        // Shorthand for a plain download: an existing cached file is kept, and there is no
        // autoplay.
        return(downloadItem(key, false, false, null));
    }

    /** Starts a download of the file unless it is pending or already cached. */
    public final boolean downloadItem(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, even when overwrite is requested, so one key
        // never has two downloads started by this instance.
        if(isPending(key)) {
            // ignore: already downloading.
            return(true);
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // A map entry alone is not trusted. The file must still exist on disk, otherwise
            // control falls through and the file is downloaded again to a newly generated path.
            if(!overwrite && cacheMap.isCached(key)) {
                String toPath = cacheMap.getPath(key);
                // cached file still present: no download needed
                if(new File(toPath).exists()) {
                    // Setting READY raises a status change as well as the ALREADY_IN_CACHE
                    // broadcast, and no foreground notification or active count is taken.
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, toPath);
                    return (true);
                }
            }
            // With no connectivity, or with a null map or empty key, the method returns false and
            // leaves status, pending set and count untouched.
            if (ConnectivityChecker.isConnected()) {
                // Create foreground service notification to ensure service is
                // not shut down before the download is completed.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("") // set again when PROGRESS broadcast received
                        .build()
                );
                // QUEUED is set before the downloader starts, and the DOWNLOADING broadcast later
                // moves the key on to DOWNLOADING.
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                // Makes sure the cache directory exists before the downloader writes into it. The
                // boolean result is not checked.
                cacheDir.mkdirs();
                // A fresh path is generated and stored in the map on every download, and TO_PATH
                // is then read back from the map so both agree.
                String toPath = cacheMap.generatePath(key);
                cacheMap.setPath(key, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI", key);
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.AUTOPLAY", autoplay);
                // Records which cache map was current when the request was made.
                // FileDownloaderReceiver compares it with currentFilename to decide whether the
                // result belongs here or to AudioCacheUpdater.
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.miletia.wildboar.boarsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.miletia.wildboar.boarsounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.miletia.wildboar.boarsounds.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // The key is marked pending only after the downloader has been asked to start. A
                // second request for the same key then takes the early return at the top.
                addPendingDownload(key);
                return(true);
            }
        }
        return(false);
    }

    /**
     * The set is created lazily because terminal handlers reset it to null when it empties. Adding
     * a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so callers can pass intent extras directly.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // notify clients that there is a cached copy of the file and that
    // no download was initiated
    private void broadcastAlreadyInCache(String key, String path) {
        // ALREADY_IN_CACHE carries the same FROM_URI and TO_PATH extras as DOWNLOADED, so clients
        // can use the path the same way.
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI", key);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // Used both by the map's delete callback and by deleteItem after an asynchronous delete
        // succeeds.
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI", key);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // deletes file if in cache, then resets status to "new" (READY)
    public final boolean deleteItem(final String key) {
        // Requires a non-empty key, a current map and connectivity. Otherwise the method returns
        // false without touching the cache.
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                // Returns true for any cached key, even when the path is empty. In that case
                // nothing is deleted and no status changes.
                if(cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The file is removed on a FileDeleteTask, so the method returns true
                            // before the deletion finishes. The outcome arrives later as DELETED
                            // or as an ERROR with the path.
                            new FileDeleteTask(deleted -> {
                                if (deleted) {
                                    // After a successful delete the entry stays in the map but is
                                    // marked not ready, with status READY.
                                    cacheMap.setReady(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        } else {
                            // no longer exists
                            cacheMap.setReady(key, false);
                            // A file that has already vanished gets the same not-ready, READY
                            // state, but no DELETED broadcast is sent.
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return (true);
                }
            }
        }
        return(false);
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null, so callers need no null check.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Both checks return false when there is no map.
     */
    public final boolean containsItem(String key) {
        return (cacheMap != null && cacheMap.contains(key));
    }

    public final boolean isCached(String key) {
        return (cacheMap != null && cacheMap.isCached(key));
    }

    /** Returns local path of previously downloaded file, if known. */
    public final String getItemPath(String key) {
        // Returns an empty string when there is no map. When a map exists, the result is whatever
        // the map holds for the key.
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getName(key);
        }
        return "";
    }

    /**
     * Returns the map's directory, the same one downloadItem creates before downloading.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    //-------------------------------------------------------------
    final void selectCache(String toFilename, boolean mergeExisting) {
        // Switch to the map registered for the filename, optionally
        // merging the current map into it.
        AudioCacheMap map = getCacheMap(toFilename);
        // Nothing is registered under this name, so a fresh map is registered at once and loading
        // is requested. When LOADED for this name arrives, the loader receiver calls selectCache
        // again and adopts whatever map is registered then.
        if (map == null) {
            // No registered map for the selected file:
            // create a new map and load the file into it.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // Attach the listener before registering, so any status change on the new map is
            // tracked from the start.
            cacheMap.statusListener = statusListener;
            registerCache(toFilename, cacheMap);
            // loadCache skips the request if this name is already loading, so a repeated
            // selectCache does not start a second loader.
            loadCache(toFilename);
        } else {
            // Found cacheMap by filename: merge if specified
            // but keep reference only to shared cacheMap instance
            // (prevents duplicate maps for same file)
            map.deleteCallback = deleteCallback;
            // A map from the registry may carry callbacks from another or destroyed instance, so
            // both are pointed back at this service.
            map.statusListener = statusListener;
            // Merging is skipped when the registered map is the current one, which avoids merging
            // a map into itself. For example, selectCache("b", true) while holding an unsaved map
            // for "a" copies a's entries into b's map.
            if (mergeExisting && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches. Later saves, downloads and broadcasts are then attributed to the
        // new name even before its load finishes.
        currentFilename = toFilename;
    }

    /**
     * Ignores an empty name or the name already loading. Otherwise it records the name before
     * starting the loader, so a LOADED result for it is accepted.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load started directly for the queued name satisfies the queue, so the saver
            // receiver will not load it a second time.
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Always saves the current map. startSaver drops the request if the name is empty, the map is
     * null or the same name is already saving.
     */
    final void saveCache(String filename) {
        // Save map to specified filename.
        startSaver(filename, cacheMap);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Unregisters receivers, saves changes and releases the cache map.
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the result broadcasts of the final save are not
        // delivered to this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        //-------------------------------------------------------------
        saveIfChanged();
        //-------------------------------------------------------------
        if (cacheMap != null) {
            // The map may live on in the static registry after this service is gone, so its
            // callbacks are cleared so it no longer reaches into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // Clearing the field turns the public setters and getters into no-ops or empty results for
        // any late caller.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * The channel id must match the one created in onCreate. Ongoing and only-alert-once let the
     * repeated progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when the failing key or
     * reason is unknown.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key and a readable message, and uses the same action as broadcastError, so
     * receivers must check for ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum constant name, so receivers can convert it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        // Broadcast status change for listening clients.
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.STATUS", status.name());
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge-and-delete load. In the second case the name is
     * the file that was merged and deleted, not the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current map and for downloads recorded by AudioCacheUpdater
     * for another map.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI", key);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike. The FILENAME extra tells them apart only
     * by name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    //-------------------------------------------------------------
    private boolean hasChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the last save does not
        // count. For example, change 1200 against save 1000 means there are changes.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            // An empty currentFilename makes startSaver ignore this, so an unnamed map is never
            // saved.
            startSaver(currentFilename, cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // All three guards must pass: a non-empty name, a map, and no save for that same name
        // already in progress. A save of a different file may still start.
        if (filename != null && filename.length() > 0
                && map != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so the map is in the
            // registry under the name the saver is given.
            registerCache(filename, map);
            intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename);
            // Recorded before the start, so the saver receiver accepts only results whose name
            // matches this one.
            savingFilename = filename;
            // startForegroundService requires the started service to call startForeground shortly
            // after starting on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    //-------------------------------------------------------------
    public static void registerCache(String filename, AudioCacheMap map) {
        // An empty or null name is ignored. A null map removes the entry, because
        // ConcurrentHashMap rejects null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // Created lazily and shared by all instances through the static field. The
                // concurrent map allows lookups from other threads.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered, and never creates the
     * registry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null? cacheMaps.get(filename): null;
        }
        return null;
    }

    // Marks the filename as not found in preferences.
    private static void markNotFound(Context context, String filename) {
        // Stores true under the key "notfound_" plus the filename in the private
        // "AudioCacheService" preferences. apply() writes to disk in the background.
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                            "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    //============================================================
    // Broadcast Receiver: listens for AudioCacheSaver events.
    //------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each of the three results is accepted only for the name in savingFilename. Every
         * accepted result clears that field and then loads any queued filename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                // Only the result for the save in progress is accepted, so results for other names
                // do not clear the field or start a queued load.
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Stamping the save time makes hasChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savedFilename);
                    savingFilename = "";
                    // A load waiting on this save starts now. loadCache also clears the queue
                    // field when it starts the queued name.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count for
                // the next saveIfChanged.
                String savedFilename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastCancelled(savedFilename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The generic error carries no filename. The saving field is still cleared so a
                // later save of the same name can run.
                String savedFilename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Listens for AudioCacheLoader events.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A MERGE_AND_DELETE extra switches every result to the merge-and-delete handling. The
         * other results are acted on only when the name matches loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.miletia.wildboar.boarsounds.extra.MERGE_AND_DELETE",
                            false);
                    // In this mode the loaded file is a different file whose map absorbs the
                    // current entries. The merged map then takes over under currentFilename, and
                    // the file is deleted.
                    if (mergeAndDelete) {
                        // Merge the current map into the map loaded from the file,
                        // then delete the file.
                        boolean mergedAndDeleted = false;
                        // A file with the current name is never merged into itself or deleted.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            // Without a registered map for the loaded name nothing happens, and no
                            // LOADED broadcast is sent.
                            if (loadedMap != null) {
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusListener;
                                // Current entries are merged into the loaded map, not the other
                                // way round, so the loaded map receives the current entries.
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // The merged map replaces the current name's registry entry. The
                                // old name's entry is removed below.
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded file lives.
                                File oldFile = getFileStreamPath(filename);
                                String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    // callback ignores result
                                    new FileDeleteTask(deleted -> {
                                    }).execute(path);
                                }
                                // Recorded even when the file had already gone, and before the
                                // registry entry for the old name is removed.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        // The change stamp makes the next saveIfChanged write the merged map to
                        // the current file.
                        if (mergedAndDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // The selected filename, or the one this service asked to load, becomes current.
                        if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                            // Adopts the registered map for the name and merges the in-memory map
                            // into it. Entries gathered while loading therefore survive, and the
                            // new name becomes current.
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamping a change makes the newly adopted map count as unsaved until
                            // a save completes.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, after selectCache, so a loadCache call triggered
                            // during selection still sees this name as loading.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                // A cancellation for any other name is ignored, and loadingFilename is kept.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.miletia.wildboar.boarsounds.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded in preferences and no error is
                // broadcast. In normal mode only the file being loaded produces an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.miletia.wildboar.boarsounds.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast or a preference write.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Sent only for a save whose name matched savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        // Notify clients that the save has completed.
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listens for FileDownloader events. Downloads that belong to another
     * cache map are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every result carries the name of the map that was current at request time, and that
            // decides how it is applied. Matching results, or keys the current map contains,
            // update the current map.
            String action = intent.getAction();
            // Name of the cache map that was current when the download was started.
            String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such results update the current map only if it
            // already contains the key.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);
            if ("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Ignore if not current and not in cache.
                    if (isCurrentFilename || cacheMap.contains(key)) {
                        // The path reported by the downloader is forwarded to clients but not
                        // written into the map.
                        String path = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH");
                        // Set status and notify clients
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Re-marking the key as pending makes the later terminal event for it
                        // release the count and notification.
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }

            } else if ("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH");
                        // Ready is set before the status changes to DOWNLOADED, so a listener
                        // reacting to DOWNLOADED already sees the item as ready.
                        cacheMap.setReady(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.miletia.wildboar.boarsounds.extra.AUTOPLAY", false);
                        // The PendingIntent is sent only when both the flag and the intent are
                        // present. A cancelled PendingIntent is ignored and does not stop the rest
                        // of the handling.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.miletia.wildboar.boarsounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // For downloads tracked here the key is released and the count drops. For
                        // example, two downloads give a count of 2, the first DOWNLOADED leaves 1
                        // and the notification stays, and the second reaches 0, saves changes and
                        // removes the foreground notification.
                        if (isCurrentFilename || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Clamping to zero keeps surplus terminal events, such as ones for
                                // downloads this instance never counted, from leaving a negative
                                // count.
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            // Downloads this instance did not track still reach clients, but they
                            // do not touch the count or the notification.
                            broadcastDownloaded(key, path);
                        }
                    }
                    // This runs even when the block above has already updated the current map for
                    // a key it contains, so a non-current download can update both.
                    if (!isCurrentFilename) {
                        // download belongs to another cache map:
                        // start updater to store path and status for
                        // this download into that cacheMap,
                        // if filename, key and path are set
                        String path = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH");
                        // The updater starts only when all three values are non-empty. Otherwise
                        // the download is not recorded in the other map.
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.miletia.wildboar.boarsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then adds the filename, key and path under the
                            // names the updater reads.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.miletia.wildboar.boarsounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.miletia.wildboar.boarsounds.extra.KEY", key);
                            updateIntent.putExtra("com.miletia.wildboar.boarsounds.extra.PATH", path);
                            // Start AudioCacheUpdater as foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(key)) {
                        // Only downloads for the current map or its known keys update the
                        // notification. Byte counts default to zero when missing.
                        long downloaded = intent.getLongExtra(
                                "com.miletia.wildboar.boarsounds.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.miletia.wildboar.boarsounds.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH");
                        // Only the last path segment is shown. For example, "/files/cache/a1.mp3"
                        // becomes "a1.mp3", a path using backslashes is split on the last one, and
                        // a path with no separator is shown whole.
                        String trimmedName = "";
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                trimmedName = path.substring(index + 1);
                            } else {
                                trimmedName = path;
                            }
                        }
                        // Both counts are cast to int for the progress bar. The builder is shared,
                        // so this text stays until the next update.
                        Notification notification = getNotificationBuilder()
                                .setContentText(trimmedName)
                                .setProgress((int) max, (int) downloaded, false)
                                .build();
                        // Reusing the foreground notification id replaces the notification shown
                        // by startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(key)) {
                        // No DOWNLOADED or ERROR broadcast is sent. Only the status change and the
                        // count bookkeeping follow.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // Bookkeeping is the same as for a completed download: the key is released
                        // and the count drops, and at zero the service saves and leaves the
                        // foreground.
                        if (isCurrentFilename || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.miletia.wildboar.boarsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(key)) {
                        // A specific message, when present, is broadcast with the key. Otherwise
                        // the generic ERROR broadcast has an empty FILE extra.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.miletia.wildboar.boarsounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // The count is released on failure as well, so a failed download does not
                        // keep the foreground notification alive.
                        if (isCurrentFilename || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Listens for AudioCacheUpdater events.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The updater has stored a download into a non-current map. These handlers never touch
         * cacheMap and only finish autoplay, the pending set, the count and the client broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.miletia.wildboar.boarsounds.extra.AUTOPLAY", false);
                    // The extras copied into the updater intent bring AUTOPLAY and AUTOPLAY_INTENT
                    // here. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.miletia.wildboar.boarsounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A key still pending here releases the count and may end the foreground
                    // state. Otherwise only the DOWNLOADED broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;  // decrement active count
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send no client broadcast. They only release a
                    // pending key and its count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same release as for cancellation. The failing key leaves the pending set,
                    // and reaching zero saves and stops the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that a download has begun, with the target path the
     * downloader reported.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI", key);
        intent.putExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

}
