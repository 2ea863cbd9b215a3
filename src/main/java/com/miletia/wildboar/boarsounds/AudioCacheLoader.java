/*
 * Loads a saved cache file on a worker thread. The file is parsed into a fresh map of the default
 * size, and the map is registered under its file name only when the whole read succeeds. The
 * outcome goes out as a local broadcast that names the file and echoes MERGE_AND_DELETE, which is
 * false when absent.
 */
package com.miletia.wildboar.boarsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app's private file FILENAME into a new map and registers it under that name.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
        String action = "com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.LOADED";
        // With a null delete callback, entries dropped while reading still have their files
        // deleted, but nothing is told of it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            action = "com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.miletia.wildboar.boarsounds.AudioCacheLoader.broadcast.ERROR";
        }
        FileDownloader.broadcast(this, action, new Intent()
                .putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename)
                .putExtra("com.miletia.wildboar.boarsounds.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                        "com.miletia.wildboar.boarsounds.extra.MERGE_AND_DELETE", false)));
    }
}
