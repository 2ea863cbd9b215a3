/*
 * The steps run in order: DOWNLOADING first, then a status check and a content-type check, then
 * the body streamed into TO_PATH.part with a PROGRESS per chunk, and finally the rename onto
 * TO_PATH before DOWNLOADED. Any IOException on the way ends in ERROR instead. broadcast() also
 * carries the loader's, saver's and updater's results.
 */
package com.miletia.wildboar.boarsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads FROM_URI to TO_PATH off the main thread and reports each step by local broadcast,
// echoing the extras of its start intent.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        broadcast(this, "com.miletia.wildboar.boarsounds.FileDownloader.broadcast.DOWNLOADING", intent);
        File file = new File(intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.TO_PATH"));
        // Written beside the file and renamed at the end, so a failure leaves no partial file.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.miletia.wildboar.boarsounds.extra.ACCEPT_HEADER"));
            try {
                int code = connection.getResponseCode();
                // Integer division keeps the status class: 200 and 206 pass, 404 gives 4 and
                // fails, and -1 for an invalid reply gives 0 and fails.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.miletia.wildboar.boarsounds.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // getContentLengthLong gives -1 when the length is unknown, so a TOTAL_BYTES of 0
                // means unknown.
                long total = Math.max(connection.getContentLengthLong(), 0);
                long done = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    // A 150000-byte body gives at least three PROGRESS broadcasts, since each read
                    // takes at most 65536 bytes.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        Intent progress = new Intent();
                        progress.putExtras(intent);
                        progress.putExtra("com.miletia.wildboar.boarsounds.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.miletia.wildboar.boarsounds.extra.TOTAL_BYTES", total);
                        broadcast(this, "com.miletia.wildboar.boarsounds.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Runs after the streams are closed, so the whole body is on disk before the rename.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            broadcast(this, "com.miletia.wildboar.boarsounds.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // A file already at TO_PATH is left as it was, since only the rename touches it.
            part.delete();
            Intent error = new Intent();
            error.putExtras(intent);
            error.putExtra("com.miletia.wildboar.boarsounds.extra.ERROR_MESSAGE", String.valueOf(e));
            broadcast(this, "com.miletia.wildboar.boarsounds.FileDownloader.broadcast.ERROR", error);
        }
    }

    // Sends a local broadcast with CATEGORY_DEFAULT, which the service's filters require.
    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the given intent under the new action; LocalBroadcastManager
        // delivers it later on the main looper, and only to receivers in this process.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
