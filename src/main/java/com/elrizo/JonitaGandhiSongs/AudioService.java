package com.elrizo.JonitaGandhiSongs;

/**
 * The app's audio player keeps here the playlist it is to play. The player itself is not part of
 * this project; the PlaylistManager only hands it playlists and tells it when one goes stale.
 */
public class AudioService {
    /**
     * Volatile because PlaylistManager sets it from its worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * Keeps the playlist the player is to use.
     */
    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * Drops the kept playlist when it is p, whose data is stale.
     */
    static void invalidatePlaylist(Playlist p) {
        // Compared by identity, so a playlist set after p is kept.
        if (playlist == p) {
            playlist = null;
        }
    }
}
