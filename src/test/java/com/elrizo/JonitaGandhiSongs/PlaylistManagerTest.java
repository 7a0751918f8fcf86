/*
 * Tests PlaylistManager by starting it through Host with intents built from its static action and
 * extra constants. After each start the test checks the local broadcasts it sent, in order, and
 * the status readStatus returns. The shared current playlist is set or cleared through
 * setCurrentPlaylist before each step: expanding and saving act on it, and loading replaces it.
 * Track data comes from two Android framework string arrays, so the test needs no resources of its
 * own.
 */
package com.elrizo.JonitaGandhiSongs;

import static com.elrizo.JonitaGandhiSongs.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    /**
     * Framework string arrays used only as lists of text; each is passed twice, so a track's
     * description should equal its file and its track type its title.
     */
    private static final int FILES = android.R.array.emailAddressTypes;
    private static final int TITLES = android.R.array.postalAddressTypes;

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Every optional field is set so the round trip can check that each one is kept.
     */
    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("pl-1", "Evening");
        builder.description = "Songs for the evening";
        builder.artwork = "cover.png";
        builder.author = "Someone";
        builder.category = "Folk";
        return builder.build();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, context, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * With save-after-expanding, one start both expands and saves, giving EXPANDED and then SAVED.
     */
    private Intent expandIntent(String filename) {
        return intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, FILES)
                .putExtra(EXTRA_TITLES_RES_ID, TITLES)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, FILES)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, TITLES)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackUnchanged() {
        String[] files = context.getResources().getStringArray(FILES);
        String[] titles = context.getResources().getStringArray(TITLES);
        // The loop below pairs files and titles by index, so the arrays must be the same length.
        assertEquals(files.length, titles.length);
        List<Intent> received = Host.record(PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_ERROR);
        setCurrentPlaylist(playlist());

        Host.start(MANAGER, expandIntent("expanded.playlist"));

        assertEquals(2, received.size());
        assertEquals(PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals(PLAYLIST_SAVED, received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(context));
        Playlist expanded = getCurrentPlaylist();

        // Clearing the current playlist means the loaded one can only come from the saved file.
        setCurrentPlaylist(null);
        Host.start(MANAGER, createLoadIntent(context, "expanded.playlist"));

        assertEquals(3, received.size());
        assertEquals(PLAYLIST_LOADED, received.get(2).getAction());
        // A freshly loaded playlist reports FRESH, not the SAVED left by the previous step.
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
        Playlist loaded = getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.title, loaded.title);
        assertEquals("Songs for the evening", loaded.description);
        assertEquals("cover.png", loaded.artwork);
        assertEquals("Someone", loaded.author);
        assertEquals("Folk", loaded.category);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track track = loaded.tracks.get(i);
            assertEquals(files[i], track.file);
            assertEquals(titles[i], track.title);
            assertEquals(files[i], track.description);
            assertEquals(titles[i], track.trackType);
        }
    }

    @Test
    public void loadReportsMissingUnnamedAndStaleFiles() throws InterruptedException {
        List<Intent> received = Host.record(PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_ERROR, PLAYLIST_SAVED);
        setCurrentPlaylist(null);

        // A missing file sends NOT_LOADED with status NOT_FOUND, but an empty filename is an ERROR
        // with ERROR_LOADING.
        Host.start(MANAGER, createLoadIntent(context, "missing.playlist"));
        assertEquals(PLAYLIST_NOT_LOADED, received.get(0).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(context));

        Host.start(MANAGER, createLoadIntent(context, ""));
        assertEquals(PLAYLIST_ERROR, received.get(1).getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(context));

        setCurrentPlaylist(playlist());
        Host.start(MANAGER, intent(ACTION_SAVE, "stale.playlist"));
        assertEquals(PLAYLIST_SAVED, received.get(2).getAction());
        // The 20 ms wait makes the file older than the 1 ms maximum age, so the load sends
        // NOT_LOADED with STALE and nothing else, four broadcasts in all.
        Thread.sleep(20);
        Host.start(MANAGER, intent(ACTION_LOAD, "stale.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(4, received.size());
        assertEquals(PLAYLIST_NOT_LOADED, received.get(3).getAction());
        assertEquals(PlaylistStatus.STALE, readStatus(context));
    }

    @Test
    public void expandAndSaveFailWithoutACurrentPlaylist() {
        List<Intent> errors = Host.record(PLAYLIST_ERROR);
        setCurrentPlaylist(null);

        // With no current playlist, expanding fails with ERROR_EXPANDING and saving with
        // ERROR_SAVING, one ERROR broadcast each.
        Host.start(MANAGER, expandIntent("unexpanded.playlist"));
        assertEquals(1, errors.size());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(context));

        Host.start(MANAGER, intent(ACTION_SAVE, "unsaved.playlist"));
        assertEquals(2, errors.size());
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(context));
    }

    @Test
    public void cancelledExpansionReportsOneCancelledError() {
        List<Intent> errors = Host.record(PLAYLIST_ERROR);
        setCurrentPlaylist(playlist());
        // Built but not started, so the cancel command reaches the service before the expansion is
        // handled by a direct call; Host.idle then delivers the single ERROR, whose status extra
        // is the name CANCELLED_EXPANDING.
        PlaylistManager service = Robolectric.buildService(MANAGER).create().get();

        service.onStartCommand(new Intent(ACTION_CANCEL, null, context, MANAGER), 0, 1);
        service.onHandleIntent(expandIntent("cancelled.playlist"));
        Host.idle();

        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(context));
    }
}
