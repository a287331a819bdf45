/*
 * Holds one playlist's name, song count and id, set and read through plain accessors with no
 * checks.
 */
package com.velrinor.upload.database;

/**
 * One playlist of the music app, as MediaBrowserUtil gathers it.
 */
public class MediaPlaylistInfo {

    private String playlistName;
    private int playlistSongCount;
    /**
     * Boxed, so it stays null until setPlaylistId is called, and getPlaylistId can return null.
     */
    private Long playlistId;

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public int getPlaylistSongCount() {
        return playlistSongCount;
    }

    public void setPlaylistSongCount(int playlistSongCount) {
        this.playlistSongCount = playlistSongCount;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(Long playlistId) {
        this.playlistId = playlistId;
    }
}
