package com.elrizo.JonitaGandhiSongs;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its details and its tracks. A {@link Builder} makes one from resource arrays, and a
 * {@link FileHandler} saves one to and loads one from a private file of the app.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * One track of the playlist.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Makes the playlist that the given handler loaded from its file.
     */
    public Playlist(FileHandler handler, Context context) {
        // Valid only after a finished load; otherwise the handler's playlist is null and this
        // throws NullPointerException.
        this(handler.playlist.id, handler.playlist.title);
        description = handler.playlist.description;
        artwork = handler.playlist.artwork;
        author = handler.playlist.author;
        category = handler.playlist.category;
        // A new list holding the same Track objects, whose fields are final.
        tracks.addAll(handler.playlist.tracks);
    }

    /**
     * Saves a playlist to, or loads one from, a private file of the app, as Properties: the
     * details, the time of saving and each track's values under its index.
     */
    public static class FileHandler {
        public enum State {PENDING, RUNNING, CANCELLED, FAILED, FINISHED}

        /**
         * Set to CANCELLED from another thread to stop a load at its next track.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in millisecs since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved in the given file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when the file can't be read
         */
        public void load(Context context, String filename) throws IOException {
            // A handler cancelled before loading reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            Properties properties = new Properties();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                // A missing timestamp or tracks value makes parseLong or parseInt throw
                // NumberFormatException, which is reported below as IOException.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                Playlist p = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
                p.description = properties.getProperty("description");
                p.artwork = properties.getProperty("artwork");
                p.author = properties.getProperty("author");
                p.category = properties.getProperty("category");
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // Returns with state CANCELLED and the handler's playlist unchanged.
                        return;
                    }
                    // Missing keys for a track give null fields rather than an error.
                    p.tracks.add(new Track(properties.getProperty(i + ".file"), properties.getProperty(i + ".title"),
                            properties.getProperty(i + ".description"), properties.getProperty(i + ".trackType")));
                }
                // Assigned only once every track is read, so a failed or cancelled load leaves the
                // earlier playlist.
                playlist = p;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (RuntimeException e) {
                // a missing or malformed value
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
            state = State.FINISHED;
        }

        /**
         * Writes the playlist and the time of saving to the given file.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The time is taken before writing, so the file records when saving began.
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            // Requires the handler made with a playlist; the no-argument constructor leaves it
            // null.
            put(properties, "id", playlist.id);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "artwork", playlist.artwork);
            put(properties, "author", playlist.author);
            put(properties, "category", playlist.category);
            // The count tells load how many indices to read. Two tracks give tracks=2 and keys
            // from 0.file to 1.trackType.
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                put(properties, i + ".file", track.file);
                put(properties, i + ".title", track.title);
                put(properties, i + ".description", track.description);
                put(properties, i + ".trackType", track.trackType);
            }
            try {
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // store adds its own date comment line; the timestamp value is what load
                    // reads.
                    properties.store(out, null);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }

        /**
         * A null value is left out, and so reads back as null.
         */
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Makes a playlist from the details given to it and the tracks added from resource arrays.
     */
    public static class Builder {
        public enum State {PENDING, RUNNING, CANCELLED, FINISHED}

        /**
         * Set to CANCELLED from another thread to stop addTracks at its next track.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String artwork;
        public String author;
        public String category;
        private final Playlist playlist;

        public Builder(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track for each file, with the values at its index in the other arrays.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder stays CANCELLED and adds no track.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The other arrays must be at least as long as files. Extra elements are ignored,
                // and a shorter array throws ArrayIndexOutOfBoundsException.
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // The details are copied at build time, so values set on the builder after addTracks
            // still count.
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            // Even a cancelled build returns the playlist, with whatever tracks were added;
            // callers check isCancelled.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }
    }
}
