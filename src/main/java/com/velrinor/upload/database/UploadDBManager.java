package com.velrinor.upload.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.util.PlmLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's local SQLite store: one table per UploadDB Uri (the table is named by the Uri's text)
 * and the sync master table. One instance and one connection serve the provider, the handlers,
 * the composers and the upload worker on their threads; SQLiteDatabase's own locking keeps their
 * reads and writes apart. close() leaves that shared connection open, so one thread's close never
 * breaks another thread's cursor or write.
 */
public class UploadDBManager {

    private static final String TAG = "UploadDBManager";
    private static final String SYNC_TABLE = "sync_master";
    private static final String COMMON_COLUMNS = "_id TEXT PRIMARY KEY, rev_id TEXT, dirty INTEGER, "
            + "version INTEGER, device_mode INTEGER";
    // Values bound per statement when a literal list is split into parameters.
    private static final int MAX_ARGS = 500;

    private static UploadDBManager sInstance;

    private final Context mContext;
    private final DBHelper mHelper;

    private UploadDBManager(Context context) {
        mContext = context;
        mHelper = new DBHelper(context);
    }

    /** Binds the store to the application of context; a different application gets a new store. */
    public static synchronized UploadDBManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new UploadDBManager(appContext);
        }
        return sInstance;
    }

    public static synchronized UploadDBManager getInstance() {
        return sInstance;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, UploadDB.DB_NAME, null, UploadDB.DB_VER);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, UploadDB.Contacts.CONTENT_URI, "contact_id INTEGER, confirmed_alias TEXT, "
                    + "confirmed_phonetic_alias TEXT, times_contacted INTEGER");
            createTable(db, UploadDB.ContactGroups.CONTENT_URI, "contact_grp_id INTEGER, "
                    + "contact_grp_name TEXT, is_contact_group_empty INTEGER");
            createTable(db, UploadDB.Audio.CONTENT_URI, "audio_id INTEGER, date_added INTEGER");
            createTable(db, UploadDB.AudioComposite.CONTENT_URI, "name TEXT, artist_name TEXT, "
                    + "playlist_songs_count INTEGER, type INTEGER");
            createTable(db, UploadDB.MyPlace.CONTENT_URI, "method_id INTEGER, method_name TEXT, "
                    + "method_value, method_type, time_stamp INTEGER");
            createTable(db, UploadDB.Bookmarks.CONTENT_URI, "bookmark_id INTEGER, title TEXT, url TEXT, "
                    + "date INTEGER");
            createTable(db, UploadDB.CallLog.CONTENT_URI, "contact_id INTEGER, call_frequency INTEGER, "
                    + "call_frequency_rank INTEGER");
            createTable(db, UploadDB.Application.CONTENT_URI, "name TEXT, package TEXT, "
                    + "pre_installed INTEGER, custom_id TEXT");
            db.execSQL("CREATE TABLE " + SYNC_TABLE + " (data_type INTEGER PRIMARY KEY, sync_date TEXT, "
                    + "sync_type INTEGER, sync_status INTEGER)");
        }

        private void createTable(SQLiteDatabase db, Uri uri, String columns) {
            db.execSQL("CREATE TABLE " + uri.toString() + " (" + COMMON_COLUMNS + ", " + columns + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The tables only mirror data held elsewhere, so an upgrade starts them afresh.
            Uri[] uris = { UploadDB.Contacts.CONTENT_URI, UploadDB.ContactGroups.CONTENT_URI,
                    UploadDB.Audio.CONTENT_URI, UploadDB.AudioComposite.CONTENT_URI,
                    UploadDB.MyPlace.CONTENT_URI, UploadDB.Bookmarks.CONTENT_URI,
                    UploadDB.CallLog.CONTENT_URI, UploadDB.Application.CONTENT_URI };
            for (Uri uri : uris) {
                db.execSQL("DROP TABLE IF EXISTS " + uri.toString());
            }
            db.execSQL("DROP TABLE IF EXISTS " + SYNC_TABLE);
            onCreate(db);
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        return mHelper.getWritableDatabase();
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getWritableDatabase().query(uri.toString(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(Uri uri, ContentValues values) {
        return getWritableDatabase().insert(uri.toString(), null, values);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getWritableDatabase().update(uri.toString(), values, selection, selectionArgs);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getWritableDatabase().delete(uri.toString(), selection, selectionArgs);
    }

    /** Inserts the rows, replacing any row with the same _id. */
    public void bulkInsert(Uri uri, ArrayList<ContentValues> values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                db.insertWithOnConflict(uri.toString(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Updates each row matched by its _id. */
    public void bulkUpdate(Uri uri, ArrayList<ContentValues> values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                db.update(uri.toString(), cv, UploadDB.CommonColumns.ID + " = ?",
                        new String[] { cv.getAsString(UploadDB.CommonColumns.ID) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the rows whose column is in list, comma-joined SQL literals such as 'a','b' or 1,2. */
    public void bulkDelete(Uri uri, String column, String list) {
        SQLiteDatabase db = getWritableDatabase();
        List<String> values = parseLiterals(list);
        int count = 0;
        for (int i = 0; i < values.size(); i += MAX_ARGS) {
            List<String> part = values.subList(i, Math.min(i + MAX_ARGS, values.size()));
            count += db.delete(uri.toString(), inClause(column, part.size()), part.toArray(new String[0]));
        }
        PlmLog.debug(TAG, "bulkDelete " + uri + " : " + count + " rows");
    }

    /** Marks the rows whose column is in list as deleted (dirty 2), for the next upload of type. */
    public void updateDeletedItems(int type, Uri uri, String column, String list) {
        PlmLog.debug(TAG, "updateDeletedItems for type " + type);
        updateDirtyFlag(uri, column, list, UploadDB.Constants.DELETE);
    }

    public void deleteAllEntries(Uri uri) {
        getWritableDatabase().delete(uri.toString(), null, null);
    }

    /** Sets dirty of the rows whose column is in list, comma-joined SQL literals. */
    public void updateDirtyFlag(Uri uri, String column, String list, int dirty) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, dirty);
        List<String> values = parseLiterals(list);
        int count = 0;
        for (int i = 0; i < values.size(); i += MAX_ARGS) {
            List<String> part = values.subList(i, Math.min(i + MAX_ARGS, values.size()));
            count += db.update(uri.toString(), cv, inClause(column, part.size()), part.toArray(new String[0]));
        }
        PlmLog.debug(TAG, "updateDirtyFlag " + uri + " dirty " + dirty + " : " + count + " rows");
    }

    private static String inClause(String column, int size) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    /**
     * Splits a comma-joined list of SQL literals into their values: 'it''s','b' gives it's and b,
     * 1, 2 gives 1 and 2.
     */
    static List<String> parseLiterals(String list) {
        List<String> values = new ArrayList<String>();
        int i = 0;
        int n = list.length();
        while (i < n) {
            char c = list.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n) {
                    if (list.charAt(i) == '\'') {
                        if (i + 1 < n && list.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(list.charAt(i++));
                }
                values.add(sb.toString());
            } else {
                int end = list.indexOf(',', i);
                if (end < 0) {
                    end = n;
                }
                values.add(list.substring(i, end).trim());
                i = end;
            }
        }
        return values;
    }

    /** audio_id, dirty and device_mode of the audio rows not yet synced. */
    public Cursor getNonSyncedAudioCursor() {
        return getWritableDatabase().query(UploadDB.Audio.CONTENT_URI.toString(),
                new String[] { UploadDB.Audio.AUDIO_ID, UploadDB.CommonColumns.DIRTY_FLAG,
                        UploadDB.CommonColumns.DEVICE_MODE },
                UploadDB.CommonColumns.DIRTY_FLAG + " != ?",
                new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null, null, null);
    }

    public Cursor queryInAudioCompositeTable(String selection, String[] projection, String[] selectionArgs) {
        return query(UploadDB.AudioComposite.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    /** The sync master entry of type, or null when there is none. */
    public SyncMasterData getSyncTableEntry(int type) {
        Cursor cursor = getWritableDatabase().query(SYNC_TABLE,
                new String[] { "data_type", "sync_date", "sync_type", "sync_status" },
                "data_type = ?", new String[] { Integer.toString(type) }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            SyncMasterData data = new SyncMasterData();
            data.syncDataType = cursor.getInt(0);
            data.syncDate = cursor.getString(1);
            data.syncType = cursor.getInt(2);
            data.syncStatus = cursor.getInt(3);
            return data;
        } finally {
            cursor.close();
        }
    }

    /** The number of sync master entries of type (0 or 1). */
    public int getEntryFromSyncTable(int type) {
        return (int) DatabaseUtils.queryNumEntries(getWritableDatabase(), SYNC_TABLE, "data_type = ?",
                new String[] { Integer.toString(type) });
    }

    /** Inserts or replaces the entry of data.syncDataType, dated now. */
    public void insertInSyncTable(SyncMasterData data) {
        ContentValues cv = new ContentValues();
        cv.put("data_type", data.syncDataType);
        cv.put("sync_date", now());
        cv.put("sync_type", data.syncType);
        cv.put("sync_status", data.syncStatus);
        getWritableDatabase().insertWithOnConflict(SYNC_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateInSyncTable(int type, int status, int syncType) {
        ContentValues cv = new ContentValues();
        cv.put("sync_date", now());
        cv.put("sync_type", syncType);
        cv.put("sync_status", status);
        getWritableDatabase().update(SYNC_TABLE, cv, "data_type = ?", new String[] { Integer.toString(type) });
    }

    /** Inserts or updates the entry of type with syncType, not yet synced. */
    public void updateSyncTable(int syncType, int type) {
        SyncMasterData data = new SyncMasterData();
        data.syncDataType = type;
        data.syncType = syncType;
        data.syncStatus = SyncResultData.NOT_SYNCED;
        insertInSyncTable(data);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Called by each handler, composer and the upload worker when done. The connection is shared
     * by all of them, so it is kept open here.
     */
    public void close() {
    }
}
