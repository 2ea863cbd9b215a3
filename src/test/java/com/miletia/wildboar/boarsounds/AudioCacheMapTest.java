/*
 * Each test builds its own small map with no service bound; only the eviction test needs a settle,
 * to let the background delete and its main-thread callback finish.
 */
package com.miletia.wildboar.boarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The rules that the cache rests on: paths, merging, which entry a full map drops, and the file form.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void generatePathIsStablePerKeyAndKeepsTheExtension() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.generatePath("http://127.0.0.1/a/boar.mp3");
        // The same key twice gives the same path, and a key that differs only in its folder gives
        // another path.
        assertEquals(path, map.generatePath("http://127.0.0.1/a/boar.mp3"));
        assertNotEquals(path, map.generatePath("http://127.0.0.1/b/boar.mp3"));
        assertTrue(path.endsWith(".mp3"));
        assertEquals(map.getDirectory(), new File(path).getParent());
    }

    @Test
    public void mergeFromReplacesSameKeysWithCopies() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("shared", "/old");
        map.setPath("own", "/own");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("shared", "/new");
        other.setReady("shared", true);
        map.mergeFrom(other);
        // Changed after the merge, so the check below shows that the map took a copy rather than
        // other's object.
        other.setPath("shared", "/later");
        assertEquals("/new", map.getPath("shared"));
        assertTrue(map.isCached("shared"));
        assertEquals("/own", map.getPath("own"));
    }

    @Test
    public void fullMapDropsTheLowestPriorityLeastRecentlyUsed() throws Exception {
        List<String> dropped = new ArrayList<>();
        // The callback records key and result, so the expected list names both what was dropped
        // and whether its file is gone.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> dropped.add(key + " " + deleted));
        map.setPriority("important", 1);
        map.setPath("old", File.createTempFile("old", ".mp3").getPath());
        map.setPath("used", "/used");
        // Touching old moves it past used, so the order is important(1), used, old when new
        // arrives, and used is then the lowest-priority, least recent entry.
        map.getPath("old");
        map.setPath("new", "/new");
        // settle waits for the FileDeleteTask and runs its onPostExecute, where the callback
        // fires; /used does not exist, so the result is true.
        new AudioCacheServiceStart().settle();
        assertEquals(List.of("used true"), dropped);
        assertTrue(map.contains("important"));
        assertTrue(map.contains("old"));
    }

    @Test
    public void writtenMapReadsBackAndGarbageFails() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.update("k", 4, CacheItem.Status.DOWNLOADED);
        map.setPath("k", "/p.mp3");
        map.setReady("k", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = read.getItem("k");
        assertEquals("/p.mp3", item.path);
        assertTrue(item.ready);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(4, item.priority);
        try {
            // The input is not JSON at all, so parsing fails before any entry is put.
            read.readFrom(new ByteArrayInputStream("not json".getBytes()));
            fail();
        } catch (IOException expected) {
            assertFalse(read.contains("not json"));
        }
    }
}
