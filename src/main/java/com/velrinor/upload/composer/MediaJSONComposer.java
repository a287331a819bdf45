/*
 * Builds the upload payload for audio data by collecting pending changes from the local upload
 * database and the device's MediaStore and turning them into JSON documents grouped under a "docs"
 * array. makeAudioJSON runs four passes in a fixed order: pending audio tracks read from
 * MediaStore, deleted tracks, inserted or updated composite entries (artist, album, genre and
 * playlist rows), and deleted composite entries. Every document goes into mediaJsonArray through
 * makeJSONBatch, which turns each full batch into one string in mediaJSONList; the remainder is
 * flushed once at the end. Each pass checks PLMSyncManager's sync state on every row and gives up
 * with -1 counts when it reads 0. The per-type doc_number counters are static, so all instances
 * share them.
 */
package com.velrinor.upload.composer;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class MediaJSONComposer is introduced to make JSON message
 * for Audio Data
 */
class MediaJSONComposer extends JSONComposer implements IJSONComposer {

    private final static String TAG = "MediaJSONComposer";

    /**
     * Keys of the meta_data object. The artist, album and genre id keys hold encoded ids, or an
     * empty string when the MediaStore id is below 1.
     */
    private final static String ARTIST_ID_STR = "artist_id";
    private final static String ALBUM_ID_STR = "album_id";
    private final static String GENRE_ID_STR = "genre_id";

    private final static String NAME_STR = "name";

    /**
     * Name keys in meta_data. A value that is null or reads as <unknown> is written as an empty
     * string instead.
     */
    private final static String TITLE_STR = "title";
    private final static String ALBUM_STR = "album_title";
    private final static String ARTIST_STR = "artist_name";
    private final static String GENRE_NAME_STR = "genre_name";
    private final static String DISPLAYNAME_STR = "displayname";

    /**
     * Key for the uri entry, which track and playlist documents both send as an empty string.
     */
    private final static String MEDIA_URI = "uri";

    /**
     * Set once in the constructor and used for every content resolver query here, including the
     * per-track genre lookup.
     */
    private Context mContext = null;

    /**
     * The batch being filled. makeJSONBatch replaces it with a fresh array each time it is turned
     * into a message, and makeAudioJSON sets it to null after the final flush.
     */
    private JSONArray mediaJsonArray = new JSONArray();
    /**
     * Finished messages, each the string form of {"docs":[...]} holding either a full batch or the
     * final remainder. The list is handed to the caller as SyncData.jsonList.
     */
    private ArrayList<String> mediaJSONList = new ArrayList<String>();
    private static final String TYPE_AUDIO = "audio";

    /**
     * Maps each pending audio id to its device mode from the local table. It is filled in the
     * first step of makeAudioJSON, before any track document is built, because makeAudioItemJSON
     * reads the device from it.
     */
    private LongSparseArray<Integer> audioIdMap = new LongSparseArray<Integer>();


    private static final String TYPE_AUDIO_ALBUM = "audio album";
    private static final String TYPE_AUDIO_ARTIST = "audio artist";
    private static final String TYPE_AUDIO_GENRE = "audio genre";
    private static final String TYPE_AUDIO_PLAYLIST = "audio playlist";

    private static final String SONGS_COUNT = "songs_count";
    /**
     * Running doc_number counters, one per document type. Being static, they keep counting across
     * instances and calls for the life of the process, so the first audio document built gets 1,
     * the next gets 2, and so on.
     */
    private static int audioDocNumber = 0;

    private static int audioAlbumDocNumber = 0;

    private static int audioArtistDocNumber = 0;

    private static int audioGenreDocNumber = 0;

    private static int audioPlaylistDocNumber = 0;

    /**
     * Extra column requested from MediaStore alongside the standard audio columns; it is read at
     * index 13 as the genre name.
     */
    private static final String GENRE_COLUMN = "genre_name";

    /**
     * Positions matter here. makeAudioItemJSON reads by index (0 id, 1 display name, 4 title, 6
     * album, 7 album id, 8 artist, 9 artist id, 13 genre), so inserting or reordering a column
     * shifts those reads.
     */
    private String[] audioProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME, //displayname
            MediaStore.Audio.Media.DATE_ADDED, //added
            MediaStore.Audio.Media.DATE_MODIFIED, //date_modified
            MediaStore.Audio.Media.TITLE, //title
            MediaStore.Audio.Media.SIZE, //size
            MediaStore.Audio.Media.ALBUM, //album
            MediaStore.Audio.Media.ALBUM_ID, //album_id
            MediaStore.Audio.Media.ARTIST, //artist
            MediaStore.Audio.Media.ARTIST_ID, //artist_id
            MediaStore.Audio.AudioColumns.TRACK, //track
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION,
            GENRE_COLUMN
    };

    /**
     * Takes the context from PlmUploadService so this composer can query MediaStore without being
     * handed one.
     */
    public MediaJSONComposer() {
        super();
        mContext = PlmUploadService.getContext();
    }

    /**
     * Entry point through IJSONComposer; all audio payload building happens in makeAudioJSON.
     */
    @Override
    public SyncData makeJSON() throws JSONException {
        return makeAudioJSON();
    }

    /**
     * Runs the four passes and returns counts plus the message list. created counts inserted local
     * tracks plus every composite insert or update. deleted counts only the delete documents
     * actually emitted. modified stays 0. When the sync is stopped, all three counts are -1. When
     * nothing was created or deleted, or the sync table has no entry, they are also -1 and
     * jsonList is null.
     */
    private SyncData makeAudioJSON() throws JSONException {
        int created = 0, modified = 0, deleted = 0, count = 0;
        UploadDBManager db = UploadDBManager.getInstance();
        db.getWritableDatabase();
        Cursor cursor = null;
        String whereclause = null;
        long startTime = System.currentTimeMillis();
        // Local rows still to be synced. Columns are read by position: 0 id, 1 dirty flag, 2
        // device mode.
        Cursor localAudioCursor = UploadDBManager.getInstance().getNonSyncedAudioCursor();
        PlmLog.info(TAG, "PLM Profiling :time take to get "
                + "localAudioCursor for non synced insert items : " + (System.currentTimeMillis() -
                        startTime));
        // The cursor is moved to the first row before the count check so the do-while below starts
        // on it; on an empty cursor this move simply fails.
        if (localAudioCursor != null) {
            localAudioCursor.moveToFirst();
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (localAudioCursor != null && localAudioCursor.getCount() > 0) {
            long startTimeStringBuilder  = System.currentTimeMillis();
            do {
                long audioId = localAudioCursor
                        .getInt(0); //id
                int dirty = localAudioCursor
                        .getInt(1); //dirty flag to judge create/modified/delete
                int deviceMode = localAudioCursor.getInt(2); //device type
                // Only insert rows raise created, but every row's id goes into the id list and the
                // device map, whatever its dirty flag.
                if (dirty == UploadDB.Constants.INSERT) {
                    created++;
                }
                // Comma-joins the ids. For example, rows 5, 9 and 12 build "5,9,12", which later
                // becomes the selection "_id IN (5,9,12)".
                if (stringBuilder.toString().length() < 1) {
                    stringBuilder.append(audioId);
                } else {
                    stringBuilder.append(",").append(audioId);
                }
                audioIdMap.put(audioId, deviceMode);
            } while (localAudioCursor.moveToNext());
            PlmLog.debug(TAG, "PLM Profiling ::time taken for string building : "
                    + (System.currentTimeMillis() - startTimeStringBuilder) + " ms");
        }
        if (localAudioCursor != null) {
            localAudioCursor.close();
        }
        // MediaStore is queried only when at least one local row is an insert. When none is, no
        // track documents are built, even for rows with other dirty flags.
        if (created != 0) {
            if (stringBuilder.toString().length() > 0) {
                whereclause = MediaStore.Audio.Media._ID + " IN ("
                        + stringBuilder.toString() + ")";
            }
            long startTimeAudioCursor  = System.currentTimeMillis();
            // Returns the MediaStore rows matching the collected ids. Here whereclause is
            // non-null, since a non-zero created means at least one id was appended. An id with no
            // MediaStore row produces no document.
            cursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    audioProjection, whereclause, null, null);
            PlmLog.debug(TAG, "PLM Profiling :time taken get phone audio"
                            + " cursor for non synced ids : " + (System.currentTimeMillis() -
                    startTimeAudioCursor)
                    + " ms");

            try {
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        startTime  = System.currentTimeMillis();
                        do {
                            // sync has been stopped
                            if (PLMSyncManager.getInstance().mSyncState == 0) {
                                // Returning here drops every batch built so far, and the finally
                                // block still closes the cursor. The result uses the same -1
                                // counts as the no-changes case.
                                SyncData syncData = new SyncData();
                                syncData.modified = -1;
                                syncData.deleted = -1;
                                syncData.created = -1;
                                syncData.syncDataType = 2;
                                syncData.jsonList = null;
                                return syncData;
                            }
                            // The loop's current position is passed so makeAudioItemJSON can seek
                            // to the same row it is already on.
                            JSONObject audioItem = makeAudioItemJSON(cursor, cursor.getPosition());
                            mediaJsonArray.put(audioItem);
                            count += 1;
                            // count is shared by all four passes, so one batch can mix tracks,
                            // deletions and composite entries. Each call must store the returned
                            // value, which restarts at 0 after a flush. If BATCH_LENGTH is 100,
                            // 250 documents give two full messages during the passes and a
                            // 50-document array flushed at the end.
                            count = makeJSONBatch(count);
                        } while (cursor.moveToNext());
                        PlmLog.debug(TAG, "PLM Profiling ::time taken for query "
                                + " audio and compose json for insert : " + (System
                                .currentTimeMillis() - startTime) + " ms");
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        startTime  = System.currentTimeMillis();
        // Second pass: local audio rows marked DELETE, together with their revision id.
        Cursor cursorDeleted = UploadDBManager.getInstance().query(
                UploadDB.Audio.CONTENT_URI,
                new String[] {"_id", "rev_id"},
                "dirty = ?",
                new String[] {Integer.toString(UploadDB.Constants.DELETE)}, null
        );

        PlmLog.info(TAG, "PLM Profiling :time take to get "
                + "deleteCursor for non synced delete items : " + (System.currentTimeMillis() -
                startTime));
        try {
            if (cursorDeleted != null && cursorDeleted.moveToFirst()
                    && cursorDeleted.getCount() > 0) {
                String deletedAudioId;
                String deletedAudioRevId;
                ArrayList<String> listOfDeletedAudio = new ArrayList<String>();
                startTime  = System.currentTimeMillis();

                do {
                    if (PLMSyncManager.getInstance().mSyncState == 0) {
                        SyncData syncData = new SyncData();
                        syncData.modified = -1;
                        syncData.deleted = -1;
                        syncData.created = -1;
                        syncData.jsonList = null;
                        syncData.syncDataType = 2;
                        return syncData;
                    }
                    deletedAudioId = cursorDeleted.getString(0);
                    deletedAudioRevId = cursorDeleted.getString(1);
                    // A deleted row with no rev_id gets no delete document; its id is queued,
                    // quoted as in '12', for removal from the local table instead. The continue
                    // jumps to the while test, so the cursor still advances.
                    if (deletedAudioRevId == null || deletedAudioRevId.isEmpty()) {
                        listOfDeletedAudio.add("\'" + deletedAudioId + "\'");
                        continue;
                    }
                    // Only rows that produce a delete document raise deleted.
                    deleted += 1;

                    JSONObject delete    = makeDeleteJSON(deletedAudioId, deletedAudioRevId);
                    mediaJsonArray.put(delete) ;
                    count           += 1;
                    count = makeJSONBatch(count);
                } while (cursorDeleted.moveToNext());
                PlmLog.debug(TAG, "PLM Profiling::time taken for query  audio"
                        + " and compose json for delete---end : "
                        + (System.currentTimeMillis() - startTime) + " ms");

                // The queued ids are joined into one list, such as '12','15', and removed from the
                // local audio table in a single bulkDelete call after the loop.
                if (listOfDeletedAudio.size() > 0) {
                    UploadDBManager.getInstance().bulkDelete(UploadDB.Audio.CONTENT_URI,
                            "_id", TextUtils.join(",", listOfDeletedAudio));
                    PlmLog.debug(TAG, "delete these items from local table "
                            + TextUtils.join(",", listOfDeletedAudio));
                }
            }
        } finally {
            if (cursorDeleted != null) {
                cursorDeleted.close();
            }
        }
        // Third pass: composite rows whose dirty flag is INSERT or UPDATE. The two placeholders
        // take the values of the argument array below, in that order.
        String dirtyString = "dirty" + " = ?" + " OR "
                + "dirty" + " = ?";
        // The projection positions are read by index below: 0 id, 1 name, 2 type, 3 artist_name, 4
        // rev_id, 5 playlist_songs_count, 6 device_mode.
        Cursor cursor_audio_composite = UploadDBManager.getInstance().queryInAudioCompositeTable(
                dirtyString, new String[]  {
                        "_id",
                        "name",
                        "type",
                        "artist_name",
                        "rev_id",
                        "playlist_songs_count",
                        "device_mode"
                    },
                new String[] {
                    Integer.toString(UploadDB.Constants.INSERT),
                    Integer.toString(UploadDB.Constants.UPDATE)
                }
                );

        if (cursor_audio_composite != null) {
            cursor_audio_composite.moveToFirst();
        }

        try {
            if (cursor_audio_composite != null && cursor_audio_composite.getCount() > 0) {
                startTime = System.currentTimeMillis();
                do {
                    if (PLMSyncManager.getInstance().mSyncState == 0) {
                        SyncData syncData = new SyncData();
                        syncData.modified = -1;
                        syncData.deleted = -1;
                        syncData.created = -1;
                        syncData.syncDataType = 2;
                        syncData.jsonList = null;
                        return syncData;
                    }
                    String _id =
                        cursor_audio_composite.getString(0);
                    String name =
                            cursor_audio_composite
                                    .getString(1);
                    int deviceType = cursor_audio_composite.getInt(6);
                    int type =
                            cursor_audio_composite.getInt(2);
                    // Each known type builds its document and counts toward created, whether the
                    // row was an insert or an update. A row of any other type is skipped, with no
                    // document and no count.
                    switch (type) {
                    case UploadDB.Constants.ARTIST: {
                        JSONObject audioArtistItem = makeAudioArtistItemJSON(_id,
                                name, deviceType);
                        mediaJsonArray.put(audioArtistItem);
                        count += 1;
                        count = makeJSONBatch(count);
                        created++;
                        break;
                    }
                    case UploadDB.Constants.ALBUM: {
                        // Column 3 is passed on unchanged as the album document's artist id.
                        String artist_id =
                                cursor_audio_composite
                                        .getString(3);
                        JSONObject audioAlbumItem = makeAudioAlbumItemJSON(_id,
                                name, artist_id, deviceType);
                        mediaJsonArray.put(audioAlbumItem);
                        count += 1;
                        count = makeJSONBatch(count);
                        created++;
                        break;
                    }
                    case UploadDB.Constants.GENRE: {
                        JSONObject audioGenreItem = makeAudioGenreItemJSON(_id,
                                name, deviceType);
                        mediaJsonArray.put(audioGenreItem);
                        count += 1;
                        count = makeJSONBatch(count);
                        created++;
                        break;
                    }
                    case UploadDB.Constants.PLAYLIST: {
                        // Playlists are the only composite type that read a revision; it is passed
                        // through as _rev.
                        String rev =
                                cursor_audio_composite
                                        .getString(4);
                        int songs_count = cursor_audio_composite
                                .getInt(5);
                        JSONObject audioPlaylistItem = makeAudioPlaylistItemJSON(_id,
                                name, rev, songs_count, deviceType);
                        mediaJsonArray.put(audioPlaylistItem);
                        count += 1;
                        count = makeJSONBatch(count);
                        created++;
                        break;
                    }
                    default:
                        break;
                    }
                } while (cursor_audio_composite.moveToNext());
                PlmLog.debug(TAG, "PLM Profiling ::time taken for query  "
                        + " audio_composite and "
                        + "compose json for insert and update---end : "
                        + (System.currentTimeMillis() - startTime) + " ms");
            }
        } finally {
            if (cursor_audio_composite != null) {
                cursor_audio_composite.close();
            }
        }
        // Fourth pass: composite rows marked DELETE, handled like deleted tracks. With a rev_id
        // they become delete documents; without one they are removed from the composite table.
        String whereClause = "dirty" + " = ?";
        Cursor deleteCompoCursor = UploadDBManager.getInstance().queryInAudioCompositeTable(
                whereClause, new String[] {
                        "_id",
                        "rev_id"
                    },
                new String[] {
                    Integer.toString(UploadDB.Constants.DELETE)
                }
                );

        try {
            if (deleteCompoCursor != null && deleteCompoCursor.moveToFirst()
                    && deleteCompoCursor.getCount() > 0) {
                String deletedAudioId;
                String deletedAudioRevId;
                ArrayList<String> listOfDeletedAudio = new ArrayList<String>();
                startTime  = System.currentTimeMillis();

                do {
                    if (PLMSyncManager.getInstance().mSyncState == 0) {
                        SyncData syncData = new SyncData();
                        syncData.modified = -1;
                        syncData.deleted = -1;
                        syncData.created = -1;
                        syncData.syncDataType = 2;
                        return syncData;
                    }
                    deletedAudioId = deleteCompoCursor.getString(0);
                    deletedAudioRevId = deleteCompoCursor.getString(1);
                    if (deletedAudioRevId == null || deletedAudioRevId.isEmpty()) {
                        listOfDeletedAudio.add("\'" + deletedAudioId + "\'");
                        continue;
                    }
                    deleted += 1;

                    JSONObject deleteCompoJson = makeDeleteJSON(deletedAudioId,
                            deletedAudioRevId);
                    mediaJsonArray.put(deleteCompoJson) ;
                    count += 1;
                    count = makeJSONBatch(count);
                } while (deleteCompoCursor.moveToNext());
                PlmLog.debug(TAG, "PLM Profiling ::time taken for"
                        + " query  audio_composite and compose json"
                        + " for delete---end : " + (System
                        .currentTimeMillis() - startTime) + " ms");

                if (listOfDeletedAudio.size() > 0) {
                    UploadDBManager.getInstance().bulkDelete(UploadDB.AudioComposite.CONTENT_URI,
                            "_id", TextUtils.join(",", listOfDeletedAudio));
                    PlmLog.debug(TAG, "delete these items from local table "
                            + TextUtils.join(",", listOfDeletedAudio));
                }
            }
        } finally {
            if (deleteCompoCursor != null) {
                deleteCompoCursor.close();
            }
        }
        // Looks up the sync table entry with the same type code 2 that is set in syncDataType. Its
        // syncType is copied into the result.
        SyncMasterData mSyncMasterData = db.getSyncTableEntry(2);
        SyncData syncData = new SyncData();

        // The last partial batch is flushed only on this branch. When there is no entry, or
        // nothing was created or deleted, the documents built above are discarded, the counts are
        // set to -1 and no list is returned.
        if (mSyncMasterData != null && (created >= 1 || deleted >= 1)) {
            JSONObject bulkMsg = new JSONObject().accumulate("docs", mediaJsonArray);
            String mediaJSONMessage = bulkMsg.toString();
            mediaJSONList.add(mediaJSONMessage);
            mediaJsonArray = null;
            syncData.created = created;
            syncData.modified = modified;
            syncData.deleted = deleted;
            syncData.syncDataType = 2;
            syncData.jsonList = mediaJSONList;
            syncData.syncType = mSyncMasterData.syncType;
        } else {
            syncData.modified = -1;
            syncData.deleted = -1;
            syncData.created = -1;
            syncData.jsonList = null;
            syncData.syncDataType = 2;
        }
        UploadDBManager.getInstance().close();
        return syncData;

    }

    /**
     * When count equals BATCH_LENGTH, wraps mediaJsonArray as {"docs":[...]}, appends its string
     * form to mediaJSONList, starts a new array and returns 0; otherwise returns count unchanged.
     * With a BATCH_LENGTH of 100, the 100th document triggers a message and the 101st begins a new
     * batch at count 1.
     */
    private int makeJSONBatch(int count) throws JSONException {
        if (count == BATCH_LENGTH) {
            PlmLog.debug(TAG, "counter = BATCH_LENGTH");
            count = 0;
            JSONObject bulkMsg = new JSONObject().accumulate("docs",
                    mediaJsonArray);
            String mediaJSONMessage = bulkMsg.toString();
            mediaJSONList.add(mediaJSONMessage);
            mediaJsonArray = new JSONArray();
        }
        return count;
    }

    /**
     * Returns true when the value, trimmed, equals <unknown> in any letter case, such as "
     * <Unknown> ". Every caller checks for null first, because a null value would throw on
     * toLowerCase.
     */
    private boolean checkForUnknown(String str) {
        if (str.toLowerCase().trim().equalsIgnoreCase("<unknown>")) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the MediaStore genre id for a name. Returns -1 for a null or empty name, 0 when no
     * genre matches or the query throws, and otherwise the id of the first matching row. The
     * caller treats any result below 1 as no genre.
     */
    private int getGenreId(String genreName) {
        if (genreName == null || genreName.isEmpty()) {
            return -1;
        }

        int id = 0;
        Cursor cursor = null;

        try {
            // sqlEscapeString wraps the name in single quotes and doubles any inner quote, so
            // Rock'n Roll becomes 'Rock''n Roll' and can be placed directly in the selection.
            String escapedGenreName = DatabaseUtils.sqlEscapeString(genreName);

            //Database query to fetch the genre id from Genre table
            cursor = mContext.getContentResolver()
                    .query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Genres._ID},
                            MediaStore.Audio.Genres.NAME + " LIKE " + escapedGenreName,
                            null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Builds one track document from the row at position. It reads the MediaStore columns by
     * index, blanks null or <unknown> names, encodes the track, album, artist and genre ids with
     * PLMUtils.encodedId and a per-type tag, and stamps the next audio doc_number. Returns null if
     * the cursor cannot move to position.
     */
    private JSONObject makeAudioItemJSON(Cursor cursor, int position)
            throws JSONException {
        JSONObject returnVal = null;

        if (!cursor.moveToPosition(position)) {
            return returnVal;
        }

        long audioId = cursor.getLong(0);
        String displayName = cursor.getString(1);
        String title = cursor.getString(4);
        String audioAlbumName = cursor.getString(6);
        // The album, artist and audio ids are read with getLong, as MediaStore's ids are longs.
        long audioAlbumId = cursor.getLong(7);
        String audioArtistName = cursor.getString(8);
        long audioArtistId = cursor.getLong(9);
        String genre_name = cursor.getString(13);
        // Runs a separate MediaStore query for each track; the result is -1, 0 or a real genre id.
        long genreId = getGenreId(genre_name);

        JSONObject metaData = new JSONObject();
        // The display name is only checked for null, so a literal <unknown> display name is sent
        // as it is.
        if (displayName == null) {
            displayName = "";
        }
        metaData.put(DISPLAYNAME_STR, displayName);
        // the uri is sent empty for audio items
        metaData.put(MEDIA_URI, "");

        if (title == null || checkForUnknown(title)) {
            metaData.put(TITLE_STR, "");
        } else {
            metaData.put(TITLE_STR, title);
        }

        if (audioAlbumName == null || checkForUnknown(audioAlbumName)) {
            metaData.put(ALBUM_STR, "");
        } else {
            metaData.put(ALBUM_STR, audioAlbumName);
        }

        if (audioArtistName == null || checkForUnknown(audioArtistName)) {
            metaData.put(ARTIST_STR, "");
        } else {
            metaData.put(ARTIST_STR, audioArtistName);
        }

        if (genre_name == null || checkForUnknown(genre_name)) {
            metaData.put(GENRE_NAME_STR, "");
        } else {
            metaData.put(GENRE_NAME_STR, genre_name);
        }
        // Ids below 1 become an empty string. For example, an artist id of 0 gives "", while 42 is
        // encoded with its tag.
        String artistId = audioArtistId < 1 ? "" : PLMUtils.encodedId(audioArtistId,
                "aat");
        metaData.put(ARTIST_ID_STR, artistId);

        String albumId = audioAlbumId < 1 ? "" : PLMUtils.encodedId(
                audioAlbumId, "aab");
        metaData.put(ALBUM_ID_STR, albumId);

        // Both failure results of getGenreId, -1 and 0, fall below 1 and are sent as an empty
        // genre id.
        String genreEncodedId = genreId < 1 ? "" : PLMUtils.encodedId(
                genreId, "agr");
        metaData.put(GENRE_ID_STR, genreEncodedId);

        // The track id itself is encoded without any below-1 check.
        String encodedId = PLMUtils.encodedId(
                audioId, "aud");
        returnVal = new JSONObject();
        returnVal.put("_id", encodedId);
        returnVal.put("type", TYPE_AUDIO);
        // Pre-increment, so the first audio document carries doc_number 1 rather than 0.
        returnVal.put("doc_number", ++audioDocNumber);
        returnVal.put("timestamp", System.currentTimeMillis());
        // timestampGMT, VERSION_STR and VER_STR_VALUE are inherited from JSONComposer; they are
        // not declared here.
        returnVal.put("timestamp_GMT", timestampGMT);
        returnVal.put(VERSION_STR, VER_STR_VALUE);

        /**
         * The device type comes from the map of <audioId, deviceMode>
         * built from the local table.
         */
        returnVal.put("device",
                PLMUtils
                        .getDeviceType(audioIdMap.get(audioId)));
        returnVal.put("meta_data", metaData);

        return returnVal;
    }

    /**
     * Builds an album document. Its id comes from the composite table and is used as given, not
     * encoded. The album name is stored under the title key, blanked when null or <unknown>, and
     * the artist id is put as received.
     */
    private JSONObject makeAudioAlbumItemJSON(String audioAlbumId,
                                              String audioAlbumName, String artistId, int deviceType)
            throws JSONException {
        JSONObject returnVal;
        returnVal = new JSONObject();
        returnVal.put("_id", audioAlbumId);
        returnVal.put("type", TYPE_AUDIO_ALBUM);
        returnVal.put("timestamp", System.currentTimeMillis());
        returnVal.put("timestamp_GMT", timestampGMT);
        returnVal.put(VERSION_STR, VER_STR_VALUE);
        returnVal.put("doc_number", ++audioAlbumDocNumber);
        returnVal.put("device", PLMUtils.getDeviceType(deviceType));

        JSONObject metaData = new JSONObject();
        metaData.put(ARTIST_ID_STR, artistId);

        if (audioAlbumName == null || checkForUnknown(audioAlbumName)) {
            metaData.put(TITLE_STR, "");
        } else {
            metaData.put(TITLE_STR, audioAlbumName);
        }



        returnVal.put("meta_data", metaData);
        return returnVal;
    }

    /**
     * Builds an artist document with the name under the name key, blanked when null or <unknown>.
     * The id is used as given, and the doc_number comes from the artist counter.
     */
    private JSONObject makeAudioArtistItemJSON(String audioArtistId,
                                               String audioArtistName, int deviceType) throws JSONException {
        JSONObject returnVal;
        returnVal = new JSONObject();
        returnVal.put("_id", audioArtistId);
        returnVal.put("type", TYPE_AUDIO_ARTIST);
        returnVal.put("timestamp", System.currentTimeMillis());
        returnVal.put("timestamp_GMT", timestampGMT);
        returnVal.put("doc_number", ++audioArtistDocNumber);
        returnVal.put("device", PLMUtils.getDeviceType(deviceType));
        returnVal.put(VERSION_STR, VER_STR_VALUE);

        JSONObject metaData = new JSONObject();
        if (audioArtistName == null || checkForUnknown(audioArtistName)) {
            metaData.put(NAME_STR, "");
        } else {
            metaData.put(NAME_STR, audioArtistName);
        }


        returnVal.put("meta_data", metaData);
        return returnVal;
    }

    /**
     * Builds a genre document the same way as an artist document, with its own doc_number counter.
     */
    private JSONObject makeAudioGenreItemJSON(String audioGenreId,
                                              String audioGenreName, int deviceType) throws JSONException {
        JSONObject returnVal;
        returnVal = new JSONObject();
        returnVal.put("_id", audioGenreId);
        returnVal.put("type", TYPE_AUDIO_GENRE);
        returnVal.put("timestamp", System.currentTimeMillis());
        returnVal.put("timestamp_GMT", timestampGMT);
        returnVal.put("doc_number", ++audioGenreDocNumber);
        returnVal.put("device", PLMUtils.getDeviceType(deviceType));
        returnVal.put(VERSION_STR, VER_STR_VALUE);

        JSONObject metaData = new JSONObject();

        if (audioGenreName == null || checkForUnknown(audioGenreName)) {
            metaData.put(NAME_STR, "");
        } else {
            metaData.put(NAME_STR, audioGenreName);
        }

        returnVal.put("meta_data", metaData);
        return returnVal;
    }

    /**
     * Builds a playlist document with a _rev, the song count and an empty uri in meta_data. The
     * playlist name goes under displayname, blanked when null or <unknown>.
     */
    private JSONObject makeAudioPlaylistItemJSON(String audioPlaylistId,
                                              String displayName, String audioRevId, int songCount,
                                              int deviceType) throws JSONException {
        JSONObject returnVal;
        returnVal = new JSONObject();
        returnVal.put("_id", audioPlaylistId);
        // A null revision removes the key in org.json's put, so such a document has no _rev entry
        // at all.
        returnVal.put("_rev", audioRevId);
        returnVal.put("type", TYPE_AUDIO_PLAYLIST);
        returnVal.put("timestamp", System.currentTimeMillis());
        returnVal.put("timestamp_GMT", timestampGMT);
        returnVal.put("doc_number", ++audioPlaylistDocNumber);
        returnVal.put(VERSION_STR, VER_STR_VALUE);
        returnVal.put("device", PLMUtils.getDeviceType(deviceType));

        JSONObject metaData = new JSONObject();
        metaData.put(MEDIA_URI, "");
        metaData.put(SONGS_COUNT, songCount);
        if (displayName == null || checkForUnknown(displayName)) {
            metaData.put(DISPLAYNAME_STR, "");
        } else {
            metaData.put(DISPLAYNAME_STR, displayName);
        }


        returnVal.put("meta_data", metaData);
        return returnVal;
    }
}
