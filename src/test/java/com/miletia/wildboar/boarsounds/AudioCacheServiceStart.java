/*
 * Keeps the shared state of a run: running holds one ServiceController per service class, created
 * on its first start, and received collects the AudioCache broadcasts. Robolectric's startService
 * only records intents, so every start goes through startRecorded. settle loops until a whole pass
 * starts nothing and finds the main looper idle.
 */
package com.miletia.wildboar.boarsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

// The start: Robolectric plays Android. It creates and binds AudioCacheService, selects -Dcache,
// sends the start intents of -Dintents ("ACTION NAME=value ...; ..."), starts each service intent
// that Android would start and runs the loopers until nothing is left to do. The tests use its
// host part. Run: mvn -B -q test -Dtest=AudioCacheServiceStart -Dcache=<file> -Dintents="<intents>"
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceStart {
    /**
     * Only these actions, under the AudioCache.broadcast. prefix, reach received; the loader's,
     * saver's and downloader's own actions do not.
     */
    static final String[] BROADCASTS = {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED",
            "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"};

    final Application application = RuntimeEnvironment.getApplication();
    // The running services, one instance per class, as on Android.
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    // The AudioCache broadcasts received, in order.
    final List<Intent> received = new ArrayList<>();
    boolean print;
    private int startId;

    AudioCacheService bind() {
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("com.miletia.wildboar.boarsounds.AudioCache.broadcast." + name);
        }
        // Every broadcast sent through FileDownloader.broadcast carries CATEGORY_DEFAULT, and a
        // filter matches only if it holds each category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so nothing the service broadcasts from its
        // start is missed.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (print) {
                    System.out.println(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                            + " " + intent.getExtras());
                }
            }
        }, filter);
        Intent intent = new Intent(application, AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder =
                (ServiceBinder<AudioCacheService>) controller(intent).get().onBind(intent);
        return binder.getService();
    }

    ServiceController<? extends Service> controller(Intent intent) {
        ComponentName component = intent.getComponent();
        // Keyed by class name, so repeated starts reach the same created instance; the intent must
        // name its component, or getComponent is null.
        return running.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    // Sends one start intent, as "ACTION NAME=value ...", to AudioCacheService.
    void send(String line) throws InterruptedException {
        application.startService(intent(line));
        settle();
    }

    Intent intent(String line) {
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent("com.miletia.wildboar.boarsounds.AudioCache.action." + words[0]);
        intent.setClass(application, AudioCacheService.class);
        for (int i = 1; i < words.length; i++) {
            // The limit of 2 keeps later = signs in the value, as in URL queries; a word without =
            // fails with an index error.
            String[] pair = words[i].split("=", 2);
            String name = "com.miletia.wildboar.boarsounds.extra." + pair[0];
            // Only the exact words true and false become booleans; every other value is a string,
            // and no value can hold a space.
            if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(pair[1]));
            } else {
                intent.putExtra(name, pair[1]);
            }
        }
        return intent;
    }

    // Ends the running services, so that their receivers hear no later test.
    void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    // Starts the recorded service intents and runs every looper and task until all are idle.
    void settle() throws InterruptedException {
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            CountDownLatch tasks = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one after another, so when this marker runs, every
            // AsyncTask queued before it, such as a FileDeleteTask, has finished its background
            // part and posted onPostExecute to the main looper.
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            tasks.await();
            // Read before idling: if the main looper had work, that work may have queued starts,
            // tasks or messages, so another pass is needed.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!startRecorded() && idle) {
                return;
            }
        }
    }

    // Starts each service intent that was recorded, as Android would; false when there was none.
    boolean startRecorded() {
        Intent next = shadowOf(application).getNextStartedService();
        boolean started = next != null;
        for (; next != null; next = shadowOf(application).getNextStartedService()) {
            // startCommand with a fresh start id, counted across all services, delivers the intent
            // as Android would after onCreate.
            controller(next).withIntent(next).startCommand(0, ++startId);
        }
        return started;
    }

    @Test
    public void start() throws InterruptedException {
        print = true;
        AudioCacheService service = bind();
        String cache = System.getProperty("cache", "");
        if (!cache.isEmpty()) {
            service.selectCache(cache, false);
            settle();
        }
        Set<String> keys = new LinkedHashSet<>();
        for (String line : System.getProperty("intents", "").split(";")) {
            if (!line.trim().isEmpty()) {
                send(line);
                // Each FROM_URI value is kept once, in the order first seen, so the summary lists
                // each key once.
                for (String word : line.trim().split("\\s+")) {
                    if (word.startsWith("FROM_URI=")) {
                        keys.add(word.substring("FROM_URI=".length()));
                    }
                }
            }
        }
        for (String key : keys) {
            CacheItem item = service.getItem(key);
            System.out.println("item " + key + " name=" + service.getItemName(key) + " path=" + item.path
                    + " ready=" + item.ready + " status=" + item.status);
        }
    }
}
