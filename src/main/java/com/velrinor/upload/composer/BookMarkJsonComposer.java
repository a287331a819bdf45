/*
 * Gathers every Bookmarks row not yet synced and returns it as one upload document in a SyncData
 * of type 5. makeJSON delegates to makeBookmarksJSON, which walks the cursor and calls
 * makeBookmarkJSON for each insert or update row. Deletions the server knows about become delete
 * documents, and all of these sit in one array under DOC_STR. Deleted rows with no rev_id are
 * dropped from the local table instead of being sent.
 */
package com.velrinor.upload.composer;

import android.database.Cursor;
import android.text.TextUtils;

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
 * Builds one upload document from Bookmarks rows whose dirty value is not 4.
 */
class BookMarkJsonComposer extends JSONComposer implements IJSONComposer {

    private static final String TAG = "BookMarkJsonComposer";
    private static final String TYPE_BOOKMARK = "bookmark";
    private static final String TITLE_STR = "title";
    private static final String URL_STR = "url";
    private static final String DATE_STR = "date";
    /**
     * Created once per instance and handed out as jsonList; each call that finds changes appends
     * one document string to it.
     */
    private ArrayList<String> bookmarksJSONList = null;
    /**
     * Static, so every instance shares the doc_number sequence; makeBookmarkJSON pre-increments
     * it, so a counter at 0 numbers the next document 1.
     */
    private static int bookmarkDocNumber = 0;

    BookMarkJsonComposer() {
        bookmarksJSONList = new ArrayList<String>();
    }

    @Override
    public SyncData makeJSON() throws JSONException {
        return makeBookmarksJSON();
    }

    private SyncData makeBookmarksJSON() throws JSONException {
        JSONArray bookmarksJsonArray = new JSONArray();

        int deletedItems = 0, insertedItems = 0, updatedItems = 0;
        // Opens the upload database ahead of the query; the close() after the result is built
        // pairs with it.
        UploadDBManager.getInstance().getWritableDatabase();
        // Columns are read by position: 0 _id, 1 rev_id, 2 device_mode, 3 dirty, 4 title, 5 url,
        // 6 date.
        Cursor bookmarks = UploadDBManager.getInstance().query(
                UploadDB.Bookmarks.CONTENT_URI,
                new String[] { "_id", "rev_id", "device_mode", "dirty",
                        "title", "url", "date" }, "dirty != ?",
                new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null);

        try {
            // A null or empty cursor leaves the array empty, which leads to the -1 result below.
            if (bookmarks != null && bookmarks.getCount() > 0) {
                ArrayList<String> bookmarksNotInDB = new ArrayList<String>();
                while (bookmarks.moveToNext()) {
                    // Sync was stopped: report nothing to upload
                    if (PLMSyncManager.getInstance().mSyncState == 0) {
                        SyncData data = new SyncData();
                        data.modified = data.deleted = data.created = -1;
                        data.jsonList = null;
                        data.syncDataType = 5;
                        return data;
                    }
                    // Read up front because the insert, update and delete branches all need them;
                    // any other dirty value falls to default and is skipped.
                    String id = bookmarks.getString(0);
                    String revId = bookmarks.getString(1);
                    // dirty 1 is an insert, 3 an update and 2 a deletion.
                    switch (bookmarks.getInt(3)) {
                    case UploadDB.Constants.INSERT:
                        insertedItems++;
                        bookmarksJsonArray.put(makeBookmarkJSON(bookmarks, id, revId));
                        break;
                    case UploadDB.Constants.UPDATE:
                        updatedItems++;
                        bookmarksJsonArray.put(makeBookmarkJSON(bookmarks, id, revId));
                        break;
                    case UploadDB.Constants.DELETE:
                        // A deleted bookmark without a rev_id never reached the server, so only
                        // its local row is removed.
                        if (revId == null || revId.isEmpty()) {
                            // Each _id is wrapped in single quotes, so ids 7 and 9 join to
                            // '7','9'.
                            bookmarksNotInDB.add("'" + id + "'");
                        } else {
                            deletedItems++;
                            bookmarksJsonArray.put(makeDeleteJSON(id, revId));
                        }
                        break;
                    default:
                        break;
                    }
                }
                // Runs once after the loop, inside the try while the cursor is still open; these
                // rev-less deletions are not counted in deletedItems.
                if (bookmarksNotInDB.size() > 0) {
                    UploadDBManager.getInstance().bulkDelete(UploadDB.Bookmarks.CONTENT_URI,
                            "_id", TextUtils.join(",", bookmarksNotInDB));
                    PlmLog.debug(TAG, "delete these items from local table "
                            + TextUtils.join(",", bookmarksNotInDB));
                }
            }
        } finally {
            if (bookmarks != null) {
                bookmarks.close();
            }
        }

        // The entry is looked up under 5, the same number set as syncDataType, and its syncType is
        // copied onto the result.
        SyncMasterData mSyncMasterData = UploadDBManager.getInstance().getSyncTableEntry(5);
        SyncData data = new SyncData();
        // Example: two inserts, one update and one deletion with a rev_id give an array of 4 and
        // counts 2, 1 and 1. If every changed row was a rev-less deletion the array stays empty,
        // so the counts are -1 even though local rows were removed.
        if (mSyncMasterData != null && bookmarksJsonArray.length() >= 1) {
            data.created = insertedItems;
            data.modified = updatedItems;
            data.deleted = deletedItems;
            data.syncDataType = 5;
            JSONObject obj = new JSONObject();
            obj.accumulate(DOC_STR, bookmarksJsonArray);
            bookmarksJSONList.add(obj.toString());
            data.jsonList = bookmarksJSONList;
            data.syncType = mSyncMasterData.syncType;
        } else {
            data.modified = data.deleted = data.created = -1;
            data.jsonList = null;
            data.syncDataType = 5;
        }
        UploadDBManager.getInstance().close();
        return data;
    }

    /**
     * Builds the document for the cursor's current row, reading title, url and date from columns 4
     * to 6 and device_mode from column 2; id and revId arrive already read from columns 0 and 1.
     */
    private JSONObject makeBookmarkJSON(Cursor bookmarks, String id, String revId) throws JSONException {
        JSONObject metaData = new JSONObject();
        // A null title or url is sent as an empty string.
        String title = bookmarks.getString(4);
        String url = bookmarks.getString(5);
        metaData.put(TITLE_STR, title == null ? "" : title);
        metaData.put(URL_STR, url == null ? "" : url);
        metaData.put(DATE_STR, bookmarks.getLong(6));

        JSONObject bookmarkObject = new JSONObject();
        bookmarkObject.put(VERSION_STR, VER_STR_VALUE);
        bookmarkObject.put(ID_STR, id);
        bookmarkObject.put(TYPE_STR, TYPE_BOOKMARK);
        bookmarkObject.put(DOC_NUMBER_STR, ++bookmarkDocNumber);
        // Taken per document, so documents in one batch can carry different times, while
        // timestampGMT is the inherited value they all share.
        bookmarkObject.put(TIME_STAMP_STR, System.currentTimeMillis());
        bookmarkObject.put(TIME_STAMP_GMT_STR, timestampGMT);
        // _rev is sent only when known, so bookmarks not yet on the server go as new documents.
        if (revId != null && !revId.isEmpty()) {
            bookmarkObject.put(REV_STR, revId);
        }
        // The stored device_mode integer is turned into the sent device value by
        // PLMUtils.getDeviceType.
        bookmarkObject.put(DEVICE_STR, PLMUtils.getDeviceType(bookmarks.getInt(2)));
        bookmarkObject.put(META_DATA_STR, metaData);
        return bookmarkObject;
    }
}
