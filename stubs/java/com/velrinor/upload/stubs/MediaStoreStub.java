package com.velrinor.upload.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), for its audio: the songs at
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI with the columns MediaJSONComposer reads (genre_name
 * included, and the genre_id behind it); the artists, albums and genres derived from the songs as
 * MediaStore derives them; the playlists and each playlist's members
 * (.../audio/playlists/ID/members). Removing a song or a playlist removes its members.
 */
public class MediaStoreStub extends StubProvider {

    @Override
    protected String[] schema() {
        // The views offer only the columns listed here, while MediaStore's own artist and album
        // tables carry more, such as number_of_albums for artists.
        return new String[] {
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER, title TEXT, _size INTEGER,"
                        + " album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER,"
                        + " track INTEGER, year INTEGER, duration INTEGER, genre_name TEXT,"
                        + " genre_id INTEGER)",
                "CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks"
                        + " FROM audio WHERE artist_id IS NOT NULL GROUP BY artist_id",
                "CREATE VIEW albums AS SELECT album_id AS _id, album, artist_id, artist"
                        + " FROM audio WHERE album_id IS NOT NULL GROUP BY album_id",
                "CREATE VIEW genres AS SELECT genre_id AS _id, genre_name AS name"
                        + " FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)",
                "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)",
                "CREATE TRIGGER audio_gone AFTER DELETE ON audio BEGIN"
                        + " DELETE FROM playlist_members WHERE audio_id = old._id; END",
                "CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN"
                        + " DELETE FROM playlist_members WHERE playlist_id = old._id; END"
        };
    }

    /** content://media/external/audio/{media,artists,albums,genres,playlists,playlists/ID/members} */
    @Override
    protected String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 5 && "playlists".equals(path.get(2)) && "members".equals(path.get(4))) {
            return "playlist_members";
        }
        if (path.size() != 3 || !"audio".equals(path.get(1))) {
            return null;
        }
        switch (path.get(2)) {
            case "media":
                return "audio";
            case "artists":
            case "albums":
            case "genres":
            case "playlists":
                return path.get(2);
            default:
                return null;
        }
    }

    /** The playlist id of a members Uri, or null. */
    private static String playlistOf(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 5 && "members".equals(path.get(4)) ? path.get(3) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String playlist = playlistOf(uri);
        if (playlist != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {playlist});
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String playlist = playlistOf(uri);
        if (playlist != null) {
            values = new ContentValues(values);
            values.put("playlist_id", Long.parseLong(playlist));
        }
        return super.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String playlist = playlistOf(uri);
        if (playlist != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {playlist});
        }
        return super.delete(uri, selection, selectionArgs);
    }
}
