/*
 * Saves one registered cache map to the private file of the same name on a worker thread and stays
 * in the foreground while it works. onStartCommand raises the notification before queueing the
 * intent. Each handled intent ends with a SAVED, ERROR or CANCELLED broadcast and then removes the
 * notification.
 */
package com.miletia.wildboar.boarsounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

// Writes the map registered under FILENAME to the app's private file of that name.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FILENAME");
        // With no map registered under the name, nothing is written and the result is CANCELLED.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            // MODE_PRIVATE replaces the file's old contents.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.miletia.wildboar.boarsounds.AudioCacheSaver.broadcast.ERROR";
            }
        }
        FileDownloader.broadcast(this, action,
                new Intent().putExtra("com.miletia.wildboar.boarsounds.extra.FILENAME", filename));
        stopForeground(true);
    }

    // A service started with startForegroundService goes into the foreground at once.
    static void startForeground(Service service, int id) {
        // The saver passes id 1 and the updater id 2, so each gets its own notification on the
        // audio_cache channel, showing only a small icon.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }
}
