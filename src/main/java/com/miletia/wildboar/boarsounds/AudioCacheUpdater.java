/*
 * The named map comes from the registry or, failing that, from its private file. The key then gets
 * its path, ready flag and DOWNLOADED status, and the map is written back whole before SAVED,
 * ERROR or CANCELLED is broadcast. It stays in the foreground under notification id 2 while it
 * works.
 */
package com.miletia.wildboar.boarsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Stores a finished download into the cache file it was started for, when that cache is no
// longer the service's current one.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.CANCELLED";
        // With neither a registered map nor a file there is nothing to update, and the result is
        // CANCELLED.
        if (map != null || getFileStreamPath(filename).exists()) {
            try {
                if (map == null) {
                    // A map read just for this update is not registered, so it lives only until it
                    // is written back.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.PATH"));
                map.setReady(key, true);
                // Status is set last, so a listener hearing DOWNLOADED already sees the path and
                // the ready flag.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                action = "com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.miletia.wildboar.boarsounds.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        // Every result echoes the start intent's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT.
        FileDownloader.broadcast(this, action, intent);
        stopForeground(true);
    }
}
