package com.elrizo.JonitaGandhiSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Use the {@link #createLoadIntent} factory method to
 * create an intent specifying the required parameters and start the service.
 * Only one intent may be processed at a time.
 * <p/>
 * The service populates the currentPlaylist field of the PlaylistManager class after it loads the data from
 * a Playlist file.
 */
public class PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix; changing it changes every public
     * action string that clients match on.
     */
    private final static String PREFIX = "com.elrizo.JonitaGandhiSongs.Audioplayer_1581288098_b66abd36f7.PlaylistManager.";

    /**
     * Prefix of the keys of the extras passed to and from the PlaylistManager.
     */
    private final static String EXTRA_PREFIX = "com.elrizo.JonitaGandhiSongs.PlaylistManager.extra.";

    /**
     * Name of the SharedPreferences file where the status is stored.
     */
    private final static String PREFS_NAME = "com.elrizo.JonitaGandhiSongs.Audioplayer_1581288098_b66abd36f7.PlaylistManager";

    /**
     * Intent action to request the PlaylistManager to load a playlist data file;
     * caches it in the {@link #currentPlaylist} field and broadcasts an
     * {@link #PLAYLIST_LOADED} intent to notify subscribers that the playlist data file
     * has been loaded. It also sets its status to LOADING.
     */
    public final static String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Intent action to request the PlaylistManager to expand a playlist data file previously loaded.
     * It broadcasts an {@link #PLAYLIST_EXPANDED} intent to notify subscribers that
     * the playlist data is expanded and available for use. Optionally saves the data file
     * if other extras are present in the intent, and caches the expanded data in the
     * {@link #currentPlaylist} field. It also sets its status to EXPANDING.
     */
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Intent action to request the PlaylistManager to save the playlist data file last expanded.
     * It broadcasts a {@link #PLAYLIST_SAVED} intent to notify subscribers that the playlist data file
     * has been saved. It also sets its status to SAVING and then to SAVED.
     */
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Intent action to request that if the PlaylistManager is performing any work, it be cancelled
     * gracefully at a safe point. In any case the PlaylistManager will stop after receiving this intent.
     * PlaylistManager's status at the point of broadcast will be whatever its last value was.
     */
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // broadcasts

    /**
     * Broadcast action sent after a playlist data file has been loaded.
     */
    public final static String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action sent when no playlist could be loaded from the data file.
     */
    public final static String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action sent after the current playlist has been expanded.
     */
    public final static String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action sent after the playlist has been saved.
     */
    public final static String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action sent when an operation failed or was cancelled.
     */
    public final static String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    // parameters

    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * The filename of the playlist data file to load, or the name to save a playlist data file as.
     */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * The maximum age a saved playlist data file may have to be accepted when loading it.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * The resource id of the String array of files to expand in loading the playlist.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * The resource id of the String array of titles for the files to expand in loading the playlist.
     */
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * The resource id of the String array of descriptions for the files to expand in loading the playlist.
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * The resource id of the String array of track types for the files to expand in loading the playlist.
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Extra key for the {@link Intent} to pass parameters to PlaylistManager
     * Flag indicating if we should save the playlist after expanding it.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // status

    /**
     * Extra key for the {@link Intent} to return info about the PlaylistManager
     * The current {@link PlaylistStatus} of the PlaylistManager
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Extra key for the {@link Intent} to return info about the PlaylistManager
     * The id of the playlist loaded, expanded or affected by an error
     */
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static so the playlist outlives each service instance; an IntentService stops once its queue
     * is empty, and the next EXPAND reads what LOAD cached here.
     */
    private static Playlist currentPlaylist;

    /**
     * Status of the PlaylistManager service, one of the statuses in {@link PlaylistStatus}.
     * <p>
     * The values of the Statuses are stored in SharedPreferences so clients can read them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default value of {@link #EXTRA_MAX_AGE_MILLISECS}, set to one day, {@link DateUtils#DAY_IN_MILLIS}.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because onStartCommand on the main thread sets these to cancelled while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.FileHandler playlistFile;
    private volatile Playlist.Builder expander;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by ACTION_CANCEL and never reset, so once set every later request in this instance
     * counts as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the worker thread, which handles requests one at a time in the order
     * they arrive.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Returns a new instance of a "load playlist data file" intent.
     *
     * @param context used to construct the intent component.
     * @return an intent to pass into startService() to load the playlist data file specified
     * in this method's arguments.
     * @see #loadPlaylist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The component is set, so this is an explicit intent to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        // accept a saved playlist of any age
        long maxAge = 0;
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist; without this extra the default of
        // one day would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Loads a Playlist from file.
     * <p>
     * If maxAge is positive, a saved playlist older than maxAge (or with a timestamp
     * in the future) is reported as STALE and not returned.
     *
     * @param filename the name of the file where the playlist is saved
     * @param maxAge   maximum age in millisecs of a previously saved Playlist, or zero
     *                 to accept it regardless of its age
     * @return the Playlist read from the file, or null in case of errors,
     * a stale file or when the loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // initialize reference
        playlistFile = new Playlist.FileHandler();
        // Stays null on every path except a fresh, accepted load.
        Playlist result = null;

        PlaylistStatus playlistStatus;

        try {
            // The clock is read before the file is loaded, so time spent reading does not
            // count toward the file's age.
            final long now = System.currentTimeMillis();
            // Throws FileNotFoundException when the file was never saved, which is caught below.
            playlistFile.load(this, filename);

            // we should have the playlist file loaded in the playlistFile field
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.FileHandler.State.FAILED) {

                // check age of saved version
                final long age = now - playlistFile.timestamp;
                // A maxAge of zero or less accepts any saved file; otherwise the age must lie
                // in 0..maxAge, so a timestamp ahead of the clock (negative age) is rejected
                // as stale. With maxAge 86400000 and a file saved 90000000 ms ago, the result
                // is STALE.
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {

                    // build the Playlist from the loaded file
                    result = new Playlist(playlistFile, this);

                    // we have complete data, so we are fresh!
                    setStatus(PlaylistStatus.FRESH);

                    // make sure the playlist data is available in the AudioService too
                    AudioService.setPlaylist(result);
                } else {
                    // A stale file is not handed to AudioService, which keeps whatever playlist it
                    // had.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            // A cancelled or failed load also returns here with a null result, and the status
            // is left as it was (LOADING when called from onHandleIntent).
            return result;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a loading error, so
            // clients can tell "never saved" from "unreadable".
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            // This also covers malformed files, which load reports as IOException.
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }

        // update status
        setStatus(playlistStatus);

        // Reached only after an exception, so the result is always null here.
        return result;
    }

    /**
     * Reads the last known Status from the SharedPreferences.
     *
     * @param context the ContextWrapper from where to get the SharedPreferences
     * @return one of the {@link PlaylistStatus} values
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the service has never written a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read status from SharedPreferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // contains is checked first, so a missing key returns UNKNOWN without calling valueOf.
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws if the stored name matches no PlaylistStatus constant, so renaming or
            // removing a constant breaks reading older stored values.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets clients build the action and broadcast names from the same prefix.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Caches the playlist data in a static var in the class so its readily available for retrieval
     * later.
     *
     * @param p the Playlist to cache
     */
    static void setCurrentPlaylist(Playlist p) {
        // Whatever is set here is what ACTION_EXPAND and ACTION_SAVE work on next.
        currentPlaylist = p;
    }

    /**
     * Saves p under filename: SAVING, then SAVED with PLAYLIST_SAVED, or ERROR_SAVING with
     * PLAYLIST_ERROR. A null playlist or a null or empty name writes nothing.
     */
    private void savePlaylist(Playlist p, String filename) {
        // basic check of input
        if (p == null || filename == null || "".equals(filename)) {
            // can't do anything
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is written before broadcasting because broadcastError copies the current
            // status into the intent.
            broadcastError(filename, null);
            return;
        }

        // else, save it
        setStatus(PlaylistStatus.SAVING);

        // initialize reference
        playlistFile = new Playlist.FileHandler(p);

        try {
            // Keeping the handler in playlistFile lets ACTION_CANCEL mark it. However, save never
            // checks its state and sets FINISHED at the end, so a cancel doesn't stop a save.
            playlistFile.save(this, filename);

            // we have saved the playlist data to the file.
            setStatus(PlaylistStatus.SAVED);

            // SAVED is set first so the broadcast's receivers see it when they read the stored
            // status.
            broadcastPlaylistSaved(filename);

            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // errors can fall through
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached only when save threw; the filename goes into the error broadcast.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        // Broadcasts copy the field, and readStatus returns the stored copy, so both change
        // together here.
        status = s;
        // Written synchronously with commit so another component calling readStatus right after
        // sees the new value.
        writeStatus("STATUS", s);
    }

    /**
     * Broadcasts a {@link #PLAYLIST_SAVED} broadcast intent to indicate that the playlist
     * has been saved to the given file.
     *
     * @param filename the name of the file that contains the playlist data that we saved
     */
    private void broadcastPlaylistSaved(String filename) {
        // Local broadcasts reach only receivers registered in this app's process.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Caches the loaded playlist and broadcasts a {@link #PLAYLIST_LOADED} broadcast intent.
     *
     * @param p        the loaded playlist
     * @param filename the name of the file it was loaded from
     */
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        // A null playlist sends nothing and leaves the cached playlist as it was.
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Caching before sending means receivers calling getCurrentPlaylist already get this
            // playlist.
            currentPlaylist = p;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a {@link #PLAYLIST_NOT_LOADED} broadcast intent with the current status.
     *
     * @param filename the name of the file that could not be loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        // after a failed or cancelled read).
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Caches the expanded playlist and broadcasts a {@link #PLAYLIST_EXPANDED} broadcast intent.
     *
     * @param p the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist p) {
        // A null playlist sends nothing.
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so the next EXPAND or SAVE starts
            // from it.
            currentPlaylist = p;
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Writes out the name of the given {@link PlaylistStatus} under
     * the given key.
     *
     * @param key    a string used to identify the status in the shared preferences
     * @param status the status to write out
     * @see SharedPreferences
     * @see PlaylistStatus
     */
    private void writeStatus(String key, PlaylistStatus status) {
        // write into shared preference file
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a {@link #PLAYLIST_ERROR} broadcast intent to indicate that an operation
     * failed or was cancelled.
     *
     * @param filename the name of the file to which the error is related, if any. Can be null.
     * @param id       the id of the playlist to which the error is related, if any. Can be null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a reference to the current playlist, the one that was recently loaded or expanded.
     *
     * @return the current cached playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Queries the last status of the indicated PlaylistManager service and determines
     * whether it is currently in the process of expanding.
     *
     * @return the answer to the query
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, which stays EXPANDING if the process ends mid-expansion and
        // nothing writes a newer one.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Queries the last status of the indicated PlaylistManager service and determines
     * whether it is currently in the process of saving or expanding.
     *
     * @return the answer to the query
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Queries the last status of the indicated PlaylistManager service and determines
     * whether it is currently in the process of loading or expanding.
     *
     * @return the answer to the query
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * onCreate runs before any request is handled, so localBroadcastManager is set before any
     * broadcast.
     */
    @Override
    public void onCreate() {
        // call base
        super.onCreate();

        // get instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being written is not marked cancelled when the service is destroyed, so a save in
        // progress is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            // Only handlers still PENDING or RUNNING are marked. A finished or failed handler
            // keeps its state, which LOAD checks after loadPlaylist returns.
            if (playlistFile != null && (
                    playlistFile.state == Playlist.FileHandler.State.PENDING ||
                            playlistFile.state == Playlist.FileHandler.State.RUNNING)) {
                playlistFile.state = Playlist.FileHandler.State.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, even during a save.
        if (expander != null && (
                expander.state == Playlist.Builder.State.PENDING ||
                        expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // we begin with some resource load
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent always passes
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // a filename is required
                if (filename == null || "".equals(filename)) {
                    // Status goes before the broadcast, since broadcastError copies it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the Playlist data file
                Playlist p = loadPlaylist(filename, maxAge);

                // Checked after loading because cancellation arrives on another thread and
                // loadPlaylist may return null either way; a cancel takes priority over both
                // loaded and not-loaded results.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                    // loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // A builder left cancelled by an earlier EXPAND in this instance also marks
                    // this load as cancelled.
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    broadcastPlaylistLoaded(p, filename);
                } else {
                    // The broadcast carries the status loadPlaylist left.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // begin expanding the loaded playlist data file
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist p = currentPlaylist;
                if (p == null) {
                    // nothing has been loaded, so there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor an id is known here, so the error carries only the
                    // status.
                    broadcastError(null, null);
                    return;
                }

                // A missing resource id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Stays false for an empty filename, so an empty name never triggers a save.
                boolean saveAfterExpanding = false;
                Playlist q = null;

                // A null filename also passes this check, and savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    // check if we were asked to save the playlist too
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrives before expansion starts skips the build entirely.
                if (cancelled) {
                    // The build never starts, and the error carries the loaded playlist's id.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }

                // if there are no resources to load it from, we can't expand it
                final Resources res = this.getResources();
                // With no Resources, q stays null and the request ends as ERROR_EXPANDING.
                if (res != null) {
                    // A new Builder is made for each expansion, and its fields are copied from
                    // the loaded playlist so the metadata survives.
                    expander = new Playlist.Builder(p.id, p.title);
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                    expander.description = p.description;
                    expander.artwork = p.artwork;
                    expander.author = p.author;
                    expander.category = p.category;

                    // Only the details come from p. The tracks come only from the resource arrays,
                    // so p's own tracks are not carried over.
                    q = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }

                // The builder may be cancelled from onStartCommand while addTracks runs; that
                // result is discarded even if build returned one.
                if (expander != null && expander.isCancelled()) {
                    // expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }

                if (q != null) {
                    // EXPANDED is stored before the broadcast so receivers reading the status see
                    // it. The new playlist is not handed to AudioService here; only a fresh load
                    // does that.
                    setStatus(PlaylistStatus.EXPANDED);

                    // tell the AudioService its data is stale
                    AudioService.invalidatePlaylist(p);

                    // cache the expanded playlist and notify subscribers
                    broadcastPlaylistExpanded(q);

                    // Saving comes after the broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // save playlist
                        savePlaylist(q, filename);
                    }
                } else {
                    // Reached when there were no Resources to build from.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, p.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no cached playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist was last loaded or expanded in this process, possibly
                // by an earlier instance of the service.
                Playlist p = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // check if the caller asked to cancel a time consuming operation we were
        // carrying out. this intent must be handled in this thread, since onHandleIntent
        // will not be called for it until the current work is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // we were able to accept this intent and set the cancelled flag
            cancelled = true;
            // immediately cancel any loading process.
            if (playlistFile != null) {
                // This runs on the main thread while a load may run on the worker thread; load
                // sees CANCELLED at its next track.
                playlistFile.state = Playlist.FileHandler.State.CANCELLED;
            }
            // immediately cancel any expanding process.
            if (expander != null) {
                // The builder stops adding tracks at its next one, and EXPAND then reports
                // CANCELLED_EXPANDING.
                expander.cancel();
            }

            // now we can stop the service, since we know any cancellable
            // operation is cancelled already.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
