/*
 * Collects application rows with device_mode 2 that are not yet synced and turns them into one
 * JSON payload under a docs array for sync type 14. Rows marked deleted become delete stubs when
 * they carry a revision. Deleted rows without a revision are removed from the local table instead
 * of being sent. Other rows become full documents, counted as modified when their flag is UPDATE
 * and as created otherwise. A payload is returned only when the sync table has an entry for type
 * 14 and at least one item was counted; otherwise every count is -1 and the list is null.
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
 * <p>
 * GearAppJsonComposer manipulate data to send to server about gear app.
 * </p>
 */
class GearAppJsonComposer extends JSONComposer implements IJSONComposer {
    private static final String TYPE_APPLICATION = "application";
    private static final String NAME_STR = "name";
    private static final String PACKAGENAME_STR = "packagename";
    private static final String PRE_INSTALLED = "preinstalled";
    private static final String CUSTOM_ID = "customid";

    private ArrayList<String> gearAppJSONList = null;
    /**
     * Static, so the numbering runs across every instance in the process and is never reset here;
     * each created or modified document takes the next value, starting at 1.
     */
    private static int gearAppDocNumber = 0;

    GearAppJsonComposer() {
        gearAppJSONList = new ArrayList<String>();
    }

    @Override
    public SyncData makeJSON() throws JSONException {
        return makeAppJSON();
    }

    private SyncData makeAppJSON() throws JSONException {
        Cursor appCursor = null;
        JSONArray appJsonArray = new JSONArray();
        SyncData syncData;
        int createdItems = 0;
        int deletedItems = 0;
        int modifiedItems = 0;

        UploadDBManager.getInstance().getWritableDatabase();
        // Selects rows whose dirty flag is anything but SYNCED and whose device_mode is 2, and
        // every later step works only on this cursor.
        appCursor = UploadDBManager.getInstance().query(UploadDB.Application.CONTENT_URI, null,
                "dirty != ?  AND device_mode = 2",
                new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null);

        try {
            if (appCursor != null && appCursor.moveToFirst() && appCursor.getCount() > 0) {

                ArrayList<String> deleteList = new ArrayList<String>();

                do {
                    // Sync was stopped: report an empty result
                    if (PLMSyncManager.getInstance().mSyncState == 0) {
                        syncData = new SyncData();
                        syncData.modified = -1;
                        syncData.deleted = -1;
                        syncData.created = -1;
                        syncData.jsonList = null;
                        syncData.syncDataType = 14;
                        return syncData;
                    }
                    int dirtyValue = appCursor.getInt(appCursor.getColumnIndexOrThrow("dirty"));

                    String id = appCursor.getString(appCursor.getColumnIndexOrThrow("_id"));

                    if (dirtyValue == UploadDB.Constants.DELETE) {
                        //If the deleted item is local, Don't add it into the delete json
                        String revID = appCursor.getString(appCursor.getColumnIndexOrThrow("rev_id"));
                        // A row with a revision needs a delete stub sent to the server, while one
                        // with a null or empty revision is only removed locally.
                        if(revID != null && !revID.isEmpty()){
                            appJsonArray.put(makeDeleteJSON(id, revID));
                            ++deletedItems;
                        }else{
                            // Each id is wrapped in single quotes, so ids a and b are later joined
                            // as 'a','b'.
                            deleteList.add("'"+id+"'");
                        }


                    }else {
                        JSONObject objAppMetaData = new JSONObject();
                        String name = appCursor.getString(appCursor.getColumnIndexOrThrow("name"));
                        // Non-breaking spaces (U+00A0) become ordinary spaces; a null name throws
                        // here.
                        name = name.replace("\u00A0", " ");
                        objAppMetaData.put(NAME_STR, name);

                        objAppMetaData.put(PRE_INSTALLED, appCursor.getInt(appCursor.getColumnIndexOrThrow("pre_installed")) == 1);

                        objAppMetaData.put(CUSTOM_ID, appCursor.getString(appCursor.getColumnIndexOrThrow("custom_id")));

                        // Takes the text between the first and last underscore, so id
                        // "x_com.example.app_3" gives "com.example.app"; the id needs at least two
                        // underscores or substring throws.
                        String packageName = id.substring(id.indexOf("_") + 1, id.lastIndexOf("_"));
                        objAppMetaData.put(PACKAGENAME_STR, packageName);

                        JSONObject appObject = new JSONObject();
                        appObject.put(VERSION_STR, VER_STR_VALUE);

                        appObject.put(ID_STR, appCursor.getString(appCursor.getColumnIndexOrThrow("_id")));
                        appObject.put(TYPE_STR, TYPE_APPLICATION);
                        appObject.put(DOC_NUMBER_STR, ++gearAppDocNumber);

                        appObject.put(TIME_STAMP_STR, System.currentTimeMillis());
                        // The per-document timestamp is the current time, while timestamp_GMT is
                        // the single value fixed when this composer was constructed.
                        appObject.put(TIME_STAMP_GMT_STR, timestampGMT);

                        appObject.put(DEVICE_STR, PLMUtils.getDeviceType(appCursor.getInt(appCursor.getColumnIndexOrThrow("device_mode"))));
                        appObject.put(META_DATA_STR, objAppMetaData);
                        // Only updated rows send their revision, and new rows go out without _rev.
                        if (dirtyValue == UploadDB.Constants.UPDATE) {
                            ++modifiedItems;
                            appObject.put(REV_STR, appCursor.getString(appCursor.getColumnIndexOrThrow("rev_id")));
                        } else {
                            ++createdItems;
                        }

                        appJsonArray.put(appObject);
                    }
                } while (appCursor.moveToNext());

                // Local-only deletions raise no count, so a scan that finds only these still ends
                // in the -1 result below.
                if (deleteList.size() > 0) {
                    //Delete these items from the local table
                    UploadDBManager.getInstance().bulkDelete(UploadDB.Application.CONTENT_URI, "_id", TextUtils.join(",", deleteList));
                    PlmLog.debug("AppJSONComposer", "delete these items from local table " + TextUtils.join(",", deleteList));
                }
            }
        } finally {
            if (appCursor != null) {
                appCursor.close();
            }
        }
        SyncMasterData mSyncMasterData = UploadDBManager.getInstance().getSyncTableEntry(14);
        syncData = new SyncData();
        // A missing sync table entry for type 14, or a scan with no counted items, gives the -1
        // result with a null list.
        if (mSyncMasterData != null
                && (createdItems >= 1 || deletedItems >= 1 || modifiedItems >= 1)) {
            syncData.created = createdItems;
            syncData.modified = modifiedItems;
            syncData.deleted = deletedItems;
            syncData.syncDataType = 14;
            JSONObject docs = new JSONObject();
            // accumulate on a fresh object just stores the array, giving {"docs":[...]}; the
            // string is appended to the instance list, which keeps earlier payloads if the
            // instance is reused.
            docs.accumulate(DOC_STR, appJsonArray);
            gearAppJSONList.add(docs.toString());
            syncData.jsonList = gearAppJSONList;
            syncData.syncType = mSyncMasterData.syncType;
        } else {
            syncData.modified = -1;
            syncData.deleted = -1;
            syncData.created = -1;
            syncData.jsonList = null;
            syncData.syncDataType = 14;
        }

        UploadDBManager.getInstance().close();
        return syncData;
    }
}
