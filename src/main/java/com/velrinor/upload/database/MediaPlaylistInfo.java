package com.velrinor.upload.database;

/**
 * One playlist of the music app, as MediaBrowserUtil gathers it.
 */
public class MediaPlaylistInfo {

    private String playlistName;
    private int playlistSongCount;
    private Long playListId;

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

    public Long getPlayListId() {
        return playListId;
    }

    public void setPlayListId(Long playListId) {
        this.playListId = playListId;
    }
}
