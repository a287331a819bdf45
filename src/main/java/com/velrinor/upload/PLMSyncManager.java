package com.velrinor.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.composer.JSONComposerFactory;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.observer.BookmarksObserver;
import com.velrinor.upload.observer.ContactDBObserver;
import com.velrinor.upload.observer.ContactGroupDBObserver;
import com.velrinor.upload.observer.GearAppDBObserver;
import com.velrinor.upload.observer.MediaPlaylistObserver;
import com.velrinor.upload.util.PLMDeviceInfo;
import com.velrinor.upload.util.PlmLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Takes the queued data types one at a time on a single worker thread, uploads what the type's
 * composer builds and writes the server's answer back to the store.
 */
public class PLMSyncManager {

    private static final String TAG = "PLMSyncManager";
    private static final int TIMEOUT = 30 * 1000;

    private static PLMSyncManager sInstance;
    /** 1 while the worker uploads, 0 when idle (composers stop when it is 0). */
    public volatile int mSyncState = 0;
    private volatile int mSyncAction = -1;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PLMSyncWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static synchronized PLMSyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new PLMSyncManager();
        }
        return sInstance;
    }

    /** The data type being uploaded, or -1. */
    public int getSyncAction() {
        return mSyncAction;
    }

    public void addToSyncQueue(final int type) {
        PlmLog.debug(TAG, "queued type " + type);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                sync(type);
            }
        });
    }

    private void sync(int type) {
        int id = SyncStateManager.acquireId();
        SyncStateManager.makeInSync(id);
        mSyncAction = type;
        mSyncState = 1;
        try {
            Context context = PlmUploadService.getContext();
            if (context == null) {
                PlmLog.info(TAG, "service is dead");
                return;
            }
            SyncData data = JSONComposerFactory.getComposer(type).makeJSON();
            if (data == null || data.jsonList == null) {
                PlmLog.debug(TAG, "nothing to upload for type " + type);
                return;
            }
            SyncResultData result = upload(context, type, data);
            recordResult(result);
        } catch (JSONException | RuntimeException e) {
            PlmLog.info(TAG, "upload of type " + type + " failed: " + e);
        } finally {
            mSyncState = 0;
            mSyncAction = -1;
            SyncStateManager.makeIdle(id);
        }
    }

    /** POSTs each message and writes back the answers; stops at the first failed POST. */
    private SyncResultData upload(Context context, int type, SyncData data) {
        SyncResultData result = new SyncResultData();
        result.resultDataType = type;
        result.resultType = data.syncType;
        result.resultStatus = SyncResultData.SUCCESS;
        for (int part = 0; part < data.jsonList.size(); part++) {
            String message = data.jsonList.get(part);
            try {
                result.jsonResponse = post(context, data, part, message);
                if (!writeBack(context, type, message, result.jsonResponse)) {
                    result.resultStatus = SyncResultData.EXCEPTION;
                    result.errorMessage = "documents of part " + part + " came back with errors";
                }
            } catch (IOException | JSONException e) {
                result.resultStatus = SyncResultData.EXCEPTION;
                result.errorMessage = e.toString();
                break;
            }
        }
        PlmLog.info(TAG, "upload of type " + type + " status " + result.resultStatus
                + (result.errorMessage == null ? "" : " : " + result.errorMessage));
        return result;
    }

    private String post(Context context, SyncData data, int part, String message) throws IOException {
        SharedPreferences prefs = PLMSharedPreference.getInstance().getSharedPreference();
        String ip = prefs.getString(UploadDataConstants.TRIGGER_IP, UploadDataConstants.IP);
        int port = prefs.getInt(UploadDataConstants.TRIGGER_PORT, UploadDataConstants.PORT);
        String device = PLMDeviceInfo.getUniqueDeviceIdentifier(context);
        URL url = new URL((UploadDataConstants.USE_TLS ? "https" : "http") + "://" + ip + ":" + port
                + "/plm/upload?device=" + URLEncoder.encode(device, "UTF-8")
                + "&type=" + data.syncDataType + "&sync=" + data.syncType + "&part=" + part);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the answer to one message back: deleted documents leave the type's table, written
     * ones get the server's revision and dirty SYNCED. Returns false when a document came back
     * with an error (its row is kept for the next try).
     */
    private boolean writeBack(Context context, int type, String message, String response) throws JSONException {
        JSONObject answer = new JSONObject(response);
        SharedPreferences prefs = PLMSharedPreference.getInstance().getSharedPreference();
        if (answer.has("plm_id")) {
            prefs.edit().putString("plm_id", answer.getString("plm_id")).apply();
        }
        if (type == 50) {
            return true;
        }

        Set<String> deletedIds = new HashSet<String>();
        JSONArray docs = new JSONObject(message).optJSONArray("docs");
        if (docs != null) {
            for (int i = 0; i < docs.length(); i++) {
                JSONObject doc = docs.getJSONObject(i);
                if (doc.optBoolean("_deleted")) {
                    deletedIds.add(doc.getString("_id"));
                }
            }
        }

        boolean allWritten = true;
        Uri[] tables = tablesOf(type);
        ArrayList<ContentValues> synced = new ArrayList<ContentValues>();
        JSONArray results = answer.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject docResult = results.getJSONObject(i);
            String docId = docResult.getString("_id");
            if (docResult.has("error")) {
                PlmLog.info(TAG, "document " + docId + " : " + docResult.getString("error"));
                allWritten = false;
            } else if (deletedIds.contains(docId)) {
                for (Uri table : tables) {
                    UploadDBManager.getInstance().delete(table, "_id = ?", new String[]{docId});
                }
            } else if (docResult.has("_rev")) {
                if (type == 12) {
                    prefs.edit().putString(UploadDataConstants.WAKE_UP_REV_ID, docResult.getString("_rev")).apply();
                    PLMSharedPreference.setWakeUpStatus(context, true);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put(UploadDB.CommonColumns.ID, docId);
                    cv.put(UploadDB.CommonColumns.REV_ID, docResult.getString("_rev"));
                    cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.SYNCED);
                    synced.add(cv);
                }
            }
        }
        if (synced.size() > 0) {
            for (Uri table : tables) {
                UploadDBManager.getInstance().bulkUpdate(table, synced);
            }
        }
        return allWritten;
    }

    /** The local tables that hold a data type's documents. */
    private static Uri[] tablesOf(int type) {
        switch (type) {
            case 1:
            case 14:
                return new Uri[]{UploadDB.Application.CONTENT_URI};
            case 2:
                return new Uri[]{UploadDB.Audio.CONTENT_URI, UploadDB.AudioComposite.CONTENT_URI};
            case 3:
                return new Uri[]{UploadDB.Contacts.CONTENT_URI};
            case 4:
                return new Uri[]{UploadDB.MyPlace.CONTENT_URI};
            case 5:
                return new Uri[]{UploadDB.Bookmarks.CONTENT_URI};
            case 6:
                return new Uri[]{UploadDB.ContactGroups.CONTENT_URI};
            case 11:
                return new Uri[]{UploadDB.CallLog.CONTENT_URI};
            default:
                return new Uri[0];
        }
    }

    /** Writes the upload's status and date to the type's sync table entry. */
    private void recordResult(SyncResultData result) {
        UploadDBManager db = UploadDBManager.getInstance();
        if (db.getEntryFromSyncTable(result.resultDataType) < 1) {
            SyncMasterData smd = new SyncMasterData();
            smd.syncDataType = result.resultDataType;
            smd.syncType = result.resultType;
            smd.syncStatus = result.resultStatus;
            db.insertInSyncTable(smd);
        } else {
            db.updateInSyncTable(result.resultDataType, result.resultStatus, result.resultType);
        }
    }

    /**
     * Registers the observers anew. Must run on the main thread: the observers' handlers bind to
     * the looper of the thread that creates them.
     */
    public static void reRegisterObservers(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(ContactDBObserver.getInstance());
        resolver.unregisterContentObserver(ContactGroupDBObserver.getInstance());
        resolver.unregisterContentObserver(BookmarksObserver.getInstance());
        resolver.unregisterContentObserver(GearAppDBObserver.getInstance());
        resolver.unregisterContentObserver(MediaPlaylistObserver.getInstance());

        resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                ContactDBObserver.getInstance());
        resolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true,
                ContactGroupDBObserver.getInstance());
        resolver.registerContentObserver(UploadDataConstants.BOOKMARKS_CONTENT_URI, true,
                BookmarksObserver.getInstance());
        resolver.registerContentObserver(UploadDataConstants.GEAR_APP_TABLE_CONTENT_URI, true,
                GearAppDBObserver.getInstance());
        resolver.registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true,
                MediaPlaylistObserver.getInstance());
    }
}
