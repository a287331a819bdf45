/*
 * A singleton handler for data type 2 whose task compares MediaStore's audio and composites with
 * two local tables. On the main looper, newSyncTask copies the music app's playlists when that app
 * is present and its browser is connected, then hands the copy to a MediaDBSyncTask. On the pool
 * thread, readLocal loads the local ids not marked deleted into a set and a map. compare then
 * removes each id it still finds in MediaStore and queues new or changed rows, and whatever is
 * left becomes a deletion. writeLocal stores the audio inserts and deletions first, then lets the
 * base class write the composite lists.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.database.MediaPlaylistInfo;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.util.MediaBrowserUtil;
import com.velrinor.upload.util.PLMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Mirrors MediaStore's audio into the audio table and its artists, albums, genres and playlists
 * into the audio_composite table (data type 2), with the encoded ids that MediaJSONComposer sends.
 * Where the Chinese music app is installed, the playlists are the ones MediaBrowserUtil gathers
 * from it instead of MediaStore's.
 */
public class MediaSyncHandler extends LocalTableSyncHandler {

    private static final String TAG = "MediaSyncHandler";
    private static MediaSyncHandler mMediaSyncHandler;

    /**
     * Both the music app's playlists and MediaStore's are encoded with this prefix, so either
     * source yields ids of the same form.
     */
    private static final String PLAYLIST_PREFIX = "apl";

    private MediaSyncHandler() {
        // Type 2 is both the message what that the base handler reacts to and the sync table's
        // data type it reads and marks.
        super(TAG, 2, "Media");
    }

    public static synchronized MediaSyncHandler getInstance() {
        if (mMediaSyncHandler == null) {
            mMediaSyncHandler = new MediaSyncHandler();
        }
        return mMediaSyncHandler;
    }

    /**
     * Runs on the main looper, where MediaBrowserUtil's callbacks fill its playlist map, so the
     * music app's playlists are copied here and the task only reads the copy.
     */
    @Override
    SyncTask newSyncTask() {
        boolean musicApp = MediaBrowserUtil.isChineseMusicPackage(PlmUploadService.getContext());
        ArrayList<ContentValues> appPlaylists = null;
        // Until the browser is connected the music app's playlists are unknown, and the local
        // playlist rows are left as they are.
        if (musicApp && MediaBrowserUtil.isConnected()) {
            appPlaylists = new ArrayList<ContentValues>();
            for (MediaPlaylistInfo info : MediaBrowserUtil.getPlaylistInfo().values()) {
                appPlaylists.add(compositeRow(PLMUtils.encodedId(info.getPlaylistId(), PLAYLIST_PREFIX),
                        UploadDB.Constants.PLAYLIST, info.getPlaylistName(), null,
                        info.getPlaylistSongCount()));
            }
        }
        // A null appPlaylists means either that there is no music app or that its browser is not
        // yet connected; musicApp tells the two apart in readLocal and readComposites.
        return new MediaDBSyncTask(musicApp, appPlaylists);
    }

    /**
     * Rows other than albums carry a null artist_name, and songCount is 0 for all but playlists,
     * so for those rows only a name change can make compare see a difference.
     */
    private static ContentValues compositeRow(String id, int type, String name, String artistName,
            int songCount) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("type", type);
        cv.put("name", name);
        cv.put("artist_name", artistName);
        cv.put("playlist_songs_count", songCount);
        return cv;
    }

    private class MediaDBSyncTask extends SyncTask {

        /**
         * Holds the local columns that compare checks against MediaStore; a difference in any of
         * them marks the row for update.
         */
        static class CompositeDetails {
            private String name;
            private String artistName;
            private int songCount;

            CompositeDetails(String name, String artistName, int songCount) {
                this.name = name;
                this.artistName = artistName;
                this.songCount = songCount;
            }
        }

        private final boolean musicApp;
        private final ArrayList<ContentValues> appPlaylists;
        /**
         * Raw MediaStore ids of the local audio rows; compare removes each one it finds, leaving
         * only the ids that are gone.
         */
        private final HashSet<Long> audioLocalSet = new HashSet<Long>();
        /**
         * Keyed by the encoded _id, the same key that readComposites builds for each MediaStore
         * row.
         */
        private final HashMap<String, CompositeDetails> compositeLocalMap = new HashMap<String, CompositeDetails>();
        // the audio table's rows; the lists of SyncTask hold the audio_composite table's
        private final ArrayList<ContentValues> audioInsertList = new ArrayList<ContentValues>();
        /**
         * Kept as numbers and joined without quotes, unlike deleteList's quoted string ids.
         */
        private final ArrayList<Long> audioDeleteList = new ArrayList<Long>();

        MediaDBSyncTask(boolean musicApp, ArrayList<ContentValues> appPlaylists) {
            // The base class's uri and idColumn point at audio_composite, so the base clearLocal
            // and writeLocal act on that table and the overrides add the audio table.
            super(UploadDB.AudioComposite.CONTENT_URI, "_id");
            this.musicApp = musicApp;
            this.appPlaylists = appPlaylists;
        }

        @Override
        void clearLocal() {
            // On a first upload both tables are emptied, not only the composite one.
            UploadDBManager.getInstance().deleteAllEntries(UploadDB.Audio.CONTENT_URI);
            super.clearLocal();
        }

        @Override
        boolean readLocal() {
            // localEmpty turns false on any row, including rows marked deleted, so a table that
            // holds only deleted rows still counts as a delta.
            boolean localEmpty = true;
            // Rows already marked deleted (dirty 2) stay out of the maps, so an item that comes
            // back is written again as new.
            Cursor localAudioCursor = UploadDBManager.getInstance().query(
                    UploadDB.Audio.CONTENT_URI,
                    new String[] { "audio_id", "dirty" },
                    null, null, null);
            if (localAudioCursor != null) {
                while (localAudioCursor.moveToNext()) {
                    localEmpty = false;
                    // Column 1 is dirty; 2 means the row is already marked deleted.
                    if (localAudioCursor.getInt(1) != 2) {
                        audioLocalSet.add(localAudioCursor.getLong(0));
                    }
                }
                localAudioCursor.close();
            }

            Cursor localCompositeCursor = UploadDBManager.getInstance().queryInAudioCompositeTable(
                    null,
                    new String[] { "_id", "name", "artist_name", "playlist_songs_count",
                            "type", "dirty" },
                    null);
            if (localCompositeCursor != null) {
                while (localCompositeCursor.moveToNext()) {
                    localEmpty = false;
                    // Without the music app's playlists, the local playlist rows are not compared.
                    boolean keepPlaylist = musicApp && appPlaylists == null
                            && localCompositeCursor.getInt(4) == UploadDB.Constants.PLAYLIST;
                    // If the music app is installed but not connected, its playlist rows stay out
                    // of the map, so they are not left over and marked deleted at the end of
                    // compare.
                    if (localCompositeCursor.getInt(5) != 2 && !keepPlaylist) {
                        compositeLocalMap.put(localCompositeCursor.getString(0), new CompositeDetails(
                                localCompositeCursor.getString(1), localCompositeCursor.getString(2),
                                localCompositeCursor.getInt(3)));
                    }
                }
                localCompositeCursor.close();
            }
            return !localEmpty;
        }

        @Override
        void compare() {
            ContentResolver resolver = PlmUploadService.getContext().getContentResolver();
            Cursor phoneAudioCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATE_ADDED },
                    null, null, null);
            if (phoneAudioCursor != null) {
                while (phoneAudioCursor.moveToNext()) {
                    long audioId = phoneAudioCursor.getLong(0);
                    // remove both tests and consumes the id. An audio item that is present on both
                    // sides is never updated, only tracked, and ids below 1 are skipped.
                    if (audioId < 1 || audioLocalSet.remove(audioId)) {
                        continue;
                    }
                    ContentValues cv = new ContentValues();
                    // _id carries the encoded form for upload, while audio_id keeps the raw id
                    // that deletions match on.
                    cv.put("_id", PLMUtils.encodedId(audioId, "aud"));
                    cv.put("dirty", UploadDB.Constants.INSERT);
                    cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                    cv.put("audio_id", audioId);
                    cv.put("date_added", phoneAudioCursor.getLong(1));
                    audioInsertList.add(cv);
                    inserted++;
                }
                phoneAudioCursor.close();
            }

            ArrayList<ContentValues> phoneComposites = readComposites(resolver);
            for (ContentValues cv : phoneComposites) {
                // Removing the match means the map ends holding only the rows that MediaStore no
                // longer has.
                CompositeDetails local = compositeLocalMap.remove(cv.getAsString("_id"));
                if (local == null) {
                    cv.put("dirty", UploadDB.Constants.INSERT);
                    cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                    insertList.add(cv);
                    inserted++;
                } else if (!TextUtils.equals(local.name, cv.getAsString("name"))
                        || !TextUtils.equals(local.artistName, cv.getAsString("artist_name"))
                        || local.songCount != cv.getAsInteger("playlist_songs_count")) {
                    // TextUtils.equals treats two nulls as equal. For example, a playlist stored
                    // with 3 songs that now has 4 is written with dirty UPDATE. An updated row
                    // gets no device_mode, unlike an insert.
                    cv.put("dirty", UploadDB.Constants.UPDATE);
                    updateList.add(cv);
                    updated++;
                }
            }
            // Whatever is left in the local sets is no longer in MediaStore.
            audioDeleteList.addAll(audioLocalSet);
            // Each id is quoted as an SQL string literal, so the base writeLocal joins them into a
            // list such as 'a','b'.
            for (String id : compositeLocalMap.keySet()) {
                deleteList.add("'" + id + "'");
            }
            // The count covers both tables, e.g. 2 gone songs and 1 gone album give 3, which is
            // enough to mark the type in the sync table.
            deleted = audioDeleteList.size() + deleteList.size();
        }

        @Override
        void writeLocal() {
            // The audio table is written before the composite lists, which super.writeLocal writes
            // next.
            if (audioInsertList.size() > 0)
                UploadDBManager.getInstance().bulkInsert(UploadDB.Audio.CONTENT_URI, audioInsertList);
            if (audioDeleteList.size() > 0)
                UploadDBManager.getInstance().updateDeletedItems(2, UploadDB.Audio.CONTENT_URI,
                        "audio_id", TextUtils.join(",", audioDeleteList));
            super.writeLocal();
        }

        /**
         * The artists, albums, genres and playlists as audio_composite rows, with the ids that
         * MediaJSONComposer's audio documents name. An album's artist_name holds its artist's
         * encoded id, which the album document sends as artist_id.
         */
        private ArrayList<ContentValues> readComposites(ContentResolver resolver) {
            // Rows come in the order artists, albums, genres, then playlists; compare depends only
            // on their _id keys.
            ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
            Cursor c = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                // Ids below 1 are skipped here and in each query below, as they are for audio.
                if (c.getLong(0) > 0) {
                    rows.add(compositeRow(PLMUtils.encodedId(c.getLong(0), "aat"),
                            UploadDB.Constants.ARTIST, c.getString(1), null, 0));
                }
            }
            if (c != null) {
                c.close();
            }
            c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST_ID },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                if (c.getLong(0) > 0) {
                    // An album without an artist stores an empty string rather than null, and
                    // TextUtils.equals treats the two as different.
                    long artistId = c.getLong(2);
                    rows.add(compositeRow(PLMUtils.encodedId(c.getLong(0), "aab"),
                            UploadDB.Constants.ALBUM, c.getString(1),
                            artistId < 1 ? "" : PLMUtils.encodedId(artistId, "aat"), 0));
                }
            }
            if (c != null) {
                c.close();
            }
            c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                if (c.getLong(0) > 0) {
                    rows.add(compositeRow(PLMUtils.encodedId(c.getLong(0), "agr"),
                            UploadDB.Constants.GENRE, c.getString(1), null, 0));
                }
            }
            if (c != null) {
                c.close();
            }
            // With the music app present, MediaStore's playlists are never read; while the app is
            // not connected no playlist rows are added, which matches readLocal keeping the local
            // playlist rows out.
            if (musicApp) {
                if (appPlaylists != null) {
                    rows.addAll(appPlaylists);
                }
                return rows;
            }
            c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
                    null, null, null);
            while (c != null && c.moveToNext()) {
                long playlistId = c.getLong(0);
                if (playlistId > 0) {
                    int songCount = 0;
                    // This runs one members query per playlist, only to count the member rows.
                    Cursor members = resolver.query(
                            MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                            new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
                    if (members != null) {
                        // getCount counts member rows, so a song added twice to a playlist counts
                        // twice.
                        songCount = members.getCount();
                        members.close();
                    }
                    rows.add(compositeRow(PLMUtils.encodedId(playlistId, PLAYLIST_PREFIX),
                            UploadDB.Constants.PLAYLIST, c.getString(1), null, songCount));
                }
            }
            if (c != null) {
                c.close();
            }
            return rows;
        }
    }
}
