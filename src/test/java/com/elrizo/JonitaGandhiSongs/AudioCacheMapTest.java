/*
 * Robolectric tests of the audio cache. One test binds to AudioCacheService and drives an entry
 * through the AudioCacheController that the binder hands out. The rest use AudioCacheMap directly.
 * They check what counts as cached, that merge copies entries rather than sharing them, which
 * entry trim evicts past the capacity, and that the status listener hears only real changes.
 */
package com.elrizo.JonitaGandhiSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.elrizo.JonitaGandhiSongs.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void boundClientSetsAndReadsAnEntryThroughTheController() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = service.get().onBind(new Intent());
        // The cast works because the binder is a ServiceBinder holding the service, and
        // AudioCacheService can be assigned to the controller interface.
        AudioCacheController controller = ((ServiceBinder<AudioCacheService>) binder).getService();

        controller.setPriorityAndStatus("http://host/a.mp3", 3, CacheStatus.QUEUED);

        assertTrue(controller.isKnown("http://host/a.mp3"));
        assertEquals(3, controller.getItem("http://host/a.mp3").priority);
        assertEquals(CacheStatus.QUEUED, controller.getItem("http://host/a.mp3").status);
        assertFalse(controller.isKnown("http://host/b.mp3"));
        // An unknown URI still yields a default item with status READY and an empty path, so
        // callers need no null check.
        assertEquals(CacheStatus.READY, controller.getItem("http://host/b.mp3").status);
        assertEquals("", controller.getFilePath("http://host/b.mp3"));
        service.destroy();
    }

    @Test
    public void onlyARetainedEntryWithAPathIsCached() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setRetained("retained, no path", true);
        map.setPath("path, not retained", "/x/a.mp3");
        map.setRetained("both", true);
        map.setPath("both", "/x/b.mp3");

        assertFalse(map.isCached("retained, no path"));
        assertFalse(map.isCached("path, not retained"));
        assertTrue(map.isCached("both"));
        // getFileName keeps only the last element of the stored path.
        assertEquals("b.mp3", map.getFileName("both"));
    }

    @Test
    public void mergeCopiesTheOtherEntriesOverSameNamedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("shared", "/old");
        map.setPath("own", "/own");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("shared", "/new");
        other.setPath("theirs", "/theirs");

        map.merge(other);
        // Changing other after the merge must not reach map, because merge stored copies of the
        // items.
        other.setPath("theirs", "/changed later");

        assertEquals("/new", map.getFilePath("shared"));
        assertEquals("/own", map.getFilePath("own"));
        assertEquals("/theirs", map.getFilePath("theirs"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLowestPriorityUnretainedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = File.createTempFile("low", ".mp3");
        map.setPriority("low", 1);
        map.setPath("low", file.getPath());
        map.setRetained("retained", true);

        // This third entry pushes the size past capacity 2. trim skips the retained entry and the
        // new keepUri, so low is the only candidate; its file exists, so the listener gets true.
        map.setPriority("high", 5);

        assertFalse(map.isKnown("low"));
        assertFalse(file.exists());
        assertEquals(List.of("low true"), deleted);
        assertTrue(map.isKnown("retained"));
        assertTrue(map.isKnown("high"));

        // with every other entry retained, a new one stays past the capacity
        map.setRetained("high", true);
        // The size reaches 3 with no candidate, since both others are retained and new is keepUri,
        // so trim returns and the map stays over capacity.
        map.setPriority("new", 0);
        assertTrue(map.isKnown("new"));
    }

    @Test
    public void onlyAChangedStatusIsToldToTheListener() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (filename, newStatus) -> told.add(filename + " " + newStatus);

        map.setStatus("a", CacheStatus.QUEUED);
        // The same status again: setStatus finds it unchanged and skips the listener.
        map.setStatus("a", CacheStatus.QUEUED);
        map.setPriorityAndStatus("a", 2, CacheStatus.DOWNLOADING);

        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), told);
    }
}
