package com.velrinor.upload.synchandler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.database.MediaPlaylistInfo;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.MediaBrowserUtil;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Mirrors MediaStore's audio into the audio table and its artists, albums, genres and playlists
 * into the audio_composite table (data type 2), with the encoded ids that MediaJSONComposer sends.
 * Where the Chinese music app is installed, the playlists are the ones MediaBrowserUtil gathers
 * from it instead of MediaStore's.
 */
public class MediaSyncHandler {

    private static final String TAG = "MediaSyncHandler";
    private static MediaSyncHandler mMediaSyncHandler;
    private MediaDBSyncTask mMediaDBSyncTask;
    private static final int SYNC_DELAY = 15000;
    private static final int COUNTER_LIMIT = 11;
    private static int count = 0;

    private static final String PLAYLIST_PREFIX = "apl";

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
    private void startMediaSync() {
        boolean musicApp = MediaBrowserUtil.isChineseMusicPackage(PlmUploadService.getContext());
        ArrayList<ContentValues> appPlaylists = null;
        // Until the browser is connected the music app's playlists are unknown, and the local
        // playlist rows are left as they are.
        if (musicApp && MediaBrowserUtil.isConnected()) {
            appPlaylists = new ArrayList<ContentValues>();
            for (MediaPlaylistInfo info : MediaBrowserUtil.getPlaylistInfo().values()) {
                appPlaylists.add(compositeRow(PLMUtils.encodedId(info.getPlayListId(), PLAYLIST_PREFIX),
                        UploadDB.Constants.PLAYLIST, info.getPlaylistName(), null,
                        info.getPlaylistSongCount()));
            }
        }
        try {
            mMediaDBSyncTask = new MediaDBSyncTask(musicApp, appPlaylists);
            mMediaDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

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

    private static class MediaDBSyncTask extends AsyncTask<Void, String, Integer> {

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
        long startTime;
        int inserted = 0, deleted = 0, updated = 0;

        MediaDBSyncTask(boolean musicApp, ArrayList<ContentValues> appPlaylists) {
            this.musicApp = musicApp;
            this.appPlaylists = appPlaylists;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            Thread.currentThread().setName("MediaAsyncTask");
            int syncType = -1;
            boolean localEmpty = true;
            HashSet<Long> audioLocalSet = new HashSet<Long>();
            HashMap<String, CompositeDetails> compositeLocalMap = new HashMap<String, CompositeDetails>();

            UploadDBManager.getInstance().getWritableDatabase();

            PlmLog.info(TAG, "Media syncing started ");

            if (UploadDBManager.getInstance().getEntryFromSyncTable(2) < 1) {
                // PLM FIRST UPLOAD: clear audio tables contents
                UploadDBManager.getInstance().deleteAllEntries(UploadDB.Audio.CONTENT_URI);
                UploadDBManager.getInstance().deleteAllEntries(UploadDB.AudioComposite.CONTENT_URI);
            }

            // Rows already marked deleted (dirty 2) stay out of the maps, so an item that comes
            // back is written again as new.
            Cursor localAudioCursor = UploadDBManager.getInstance().query(
                    UploadDB.Audio.CONTENT_URI,
                    new String[] { "audio_id", "dirty" },
                    null, null, null);
            if (localAudioCursor != null) {
                while (localAudioCursor.moveToNext()) {
                    localEmpty = false;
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
                    if (localCompositeCursor.getInt(5) != 2 && !keepPlaylist) {
                        compositeLocalMap.put(localCompositeCursor.getString(0), new CompositeDetails(
                                localCompositeCursor.getString(1), localCompositeCursor.getString(2),
                                localCompositeCursor.getInt(3)));
                    }
                }
                localCompositeCursor.close();
            }

            ArrayList<ContentValues> audioInsertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
            ArrayList<String> deleteList = new ArrayList<String>();
            ArrayList<Long> audioDeleteList = new ArrayList<Long>();
            try {
                ContentResolver resolver = PlmUploadService.getContext().getContentResolver();
                Cursor phoneAudioCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATE_ADDED },
                        null, null, null);
                if (phoneAudioCursor != null) {
                    while (phoneAudioCursor.moveToNext()) {
                        long audioId = phoneAudioCursor.getLong(0);
                        if (audioId < 1 || audioLocalSet.remove(audioId)) {
                            continue;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("_id", PLMUtils.encodedId(audioId, "aud"));
                        cv.put("dirty", 1);
                        cv.put("device_mode", 1);
                        cv.put("audio_id", audioId);
                        cv.put("date_added", phoneAudioCursor.getLong(1));
                        audioInsertList.add(cv);
                        inserted++;
                    }
                    phoneAudioCursor.close();
                }

                ArrayList<ContentValues> phoneComposites = readComposites(resolver);
                for (ContentValues cv : phoneComposites) {
                    CompositeDetails local = compositeLocalMap.remove(cv.getAsString("_id"));
                    if (local == null) {
                        cv.put("dirty", 1);
                        cv.put("device_mode", 1);
                        insertList.add(cv);
                        inserted++;
                    } else if (!TextUtils.equals(local.name, cv.getAsString("name"))
                            || !TextUtils.equals(local.artistName, cv.getAsString("artist_name"))
                            || local.songCount != cv.getAsInteger("playlist_songs_count")) {
                        cv.put("dirty", 3);
                        updateList.add(cv);
                        updated++;
                    }
                }
                // Whatever is left in the local sets is no longer in MediaStore.
                audioDeleteList.addAll(audioLocalSet);
                for (String id : compositeLocalMap.keySet()) {
                    deleteList.add("'" + id + "'");
                }
                deleted = audioDeleteList.size() + deleteList.size();
                syncType = localEmpty ? 0 : 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (audioInsertList.size() > 0)
                    UploadDBManager.getInstance().bulkInsert(UploadDB.Audio.CONTENT_URI, audioInsertList);
                if (insertList.size() > 0)
                    UploadDBManager.getInstance().bulkInsert(UploadDB.AudioComposite.CONTENT_URI, insertList);
                if (updateList.size() > 0)
                    UploadDBManager.getInstance().bulkUpdate(UploadDB.AudioComposite.CONTENT_URI, updateList);
                if (audioDeleteList.size() > 0)
                    UploadDBManager.getInstance().updateDeletedItems(2, UploadDB.Audio.CONTENT_URI,
                            "audio_id", TextUtils.join(",", audioDeleteList));
                if (deleteList.size() > 0)
                    UploadDBManager.getInstance().updateDeletedItems(2,
                            UploadDB.AudioComposite.CONTENT_URI, "_id", TextUtils.join(",", deleteList));
            }

            PlmLog.debug(TAG, "  No. of media items inserted = " + inserted + " and deleted = " + deleted + " and updated = " + updated);

            // update sync table for media,
            // and on first upload put the type in the sync queue
            if (inserted > 0 || deleted > 0 || updated > 0) {
                UploadDBManager.getInstance().updateSyncTable(syncType, 2);
                if (syncType == 0) {
                    PLMSyncManager.getInstance().addToSyncQueue(2);
                }
            }
            UploadDBManager.getInstance().close();

            PlmLog.debug(TAG,
                    "PLM Profiling ::time taken by Media sync handler : "
                            + (System.currentTimeMillis() - startTime) + " ms");

            return syncType;
        }

        /**
         * The artists, albums, genres and playlists as audio_composite rows, with the ids that
         * MediaJSONComposer's audio documents name. An album's artist_name holds its artist's
         * encoded id, which the album document sends as artist_id.
         */
        private ArrayList<ContentValues> readComposites(ContentResolver resolver) {
            ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
            Cursor c = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
                    null, null, null);
            while (c != null && c.moveToNext()) {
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
                    Cursor members = resolver.query(
                            MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                            new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
                    if (members != null) {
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

        @Override
        protected void onPostExecute(Integer res) {
            cancel(true);
        }
    }

    /**
     * Bound to the main looper, whichever thread first asks for the instance.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean syncStatus;
            boolean syncHandlerStatus;
            switch (msg.what) {
                case 2:

                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(2);
                    syncHandlerStatus = (mMediaDBSyncTask == null || AsyncTask.Status.FINISHED == mMediaDBSyncTask.getStatus()) ? false : true;
                    if (smd == null && !syncHandlerStatus) {
                        // --> no entry means never synced, start media sync
                        PlmLog.debug(TAG,
                                "PLM FIRST UPLOAD: Starting sync handler async task for "
                                        + 2);
                        count = 0;
                        startMediaSync();
                        break;
                    }

                    syncStatus =
                            (smd != null && (smd.syncStatus != 0 || smd.syncStatus != 3)
                                    && PLMSyncManager.getInstance().getSyncAction() != 2) ? true : false;

                    if (syncStatus) {
                        PlmLog.debug(TAG,
                                "PLM DELTA UPLOAD: Starting sync handler async task for "
                                        + 2);

                        if (mMediaDBSyncTask != null
                                && AsyncTask.Status.FINISHED != mMediaDBSyncTask.getStatus()) {
                            mMediaDBSyncTask.cancel(true);
                            mMediaDBSyncTask = null;
                        }
                        count = 0;
                        startMediaSync();
                        break;
                    }
                    // wait for some time
                    PlmLog.debug(TAG,
                            "waiting in sync handler for sync success for "
                                    + SYNC_DELAY + "ms");
                    count++;
                    if (count == COUNTER_LIMIT) {

                        if (PLMSyncManager.getInstance().getSyncAction() != 2) {

                            startMediaSync();

                            count = 0;
                            PlmLog.debug(TAG,
                                    "PLM Profiling :: Delta upload started for media : "
                                            + System.currentTimeMillis());
                            break;
                        }

                        UploadDBManager.getInstance().getWritableDatabase();
                        UploadDBManager.getInstance().updateInSyncTable(2, 3,
                                1);
                    }
                    // send delayed message
                    Message msg1 = new Message();
                    msg1.what = 2;
                    this.removeMessages(2);
                    this.sendMessageDelayed(msg1, SYNC_DELAY);

                    break;
                default:
                    break;
            }
        }
    };

    public void checkAndSyncDb() {
        PlmLog.info(TAG,
                "checkAndSyncDb started for Media data");
        Message msg = new Message();
        msg.what = 2;
        mHandler.removeMessages(2);
        mHandler.sendMessage(msg);
    }
}
