/*
 * Collects every MyPlace row still marked dirty and returns it as one upload document in a
 * SyncData of type 4. Inserts and updates become full place documents and server-known deletions
 * become delete documents, all in one array under DOC_STR. makeMyPlaceJSON walks the cursor and
 * calls makePlaceJSON for each insert or update, while rev-less deletions are only dropped from
 * the local table. The result carries the counts and the sync-table entry's syncType, or -1 counts
 * and a null list when nothing is sent.
 */
package com.velrinor.upload.composer;

import android.database.Cursor;
import android.text.TextUtils;

import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one upload document from MyPlace rows whose dirty value is not 4.
 */
class MyPlaceJsonComposer extends JSONComposer implements IJSONComposer {

    private static final String TAG = "MyPlaceJsonComposer";
    private static final String TYPE_MYPLACE = "myplace";
    private static final String NAME_STR = "name";
    private static final String METHOD_STR = "method";
    private static final String VALUE_STR = "value";
    /**
     * One list per instance, returned as jsonList; a call that yields documents appends one string
     * to it.
     */
    private ArrayList<String> myPlaceJSONList = null;
    /**
     * Shared by all instances; makePlaceJSON pre-increments it, so a counter at 0 gives the next
     * place doc_number 1.
     */
    private static int myPlaceDocNumber = 0;

    MyPlaceJsonComposer() {
        myPlaceJSONList = new ArrayList<String>();
    }

    @Override
    public SyncData makeJSON() throws JSONException {
        return makeMyPlaceJSON();
    }

    private SyncData makeMyPlaceJSON() throws JSONException {
        JSONArray myPlaceJsonArray = new JSONArray();

        int deletedItems = 0, insertedItems = 0, updatedItems = 0;
        // Opened before querying and paired with the close() once the SyncData is built.
        UploadDBManager.getInstance().getWritableDatabase();
        // Columns are read by position: 0 _id, 1 rev_id, 2 dirty, 3 method_name, 4 method_type
        // (the MYPLACE_METHOD_* text), 5 method_value.
        Cursor places = UploadDBManager.getInstance().query(
                UploadDB.MyPlace.CONTENT_URI,
                new String[] { "_id", "rev_id", "dirty", "method_name",
                        "method_type", "method_value" }, "dirty != ?",
                new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null);

        try {
            // With a null or empty cursor nothing enters the array, and the else branch below
            // returns -1 counts.
            if (places != null && places.getCount() > 0) {
                ArrayList<String> placesNotInDB = new ArrayList<String>();
                while (places.moveToNext()) {
                    // Sync was stopped: report nothing to upload
                    if (PLMSyncManager.getInstance().mSyncState == 0) {
                        SyncData data = new SyncData();
                        data.modified = data.deleted = data.created = -1;
                        data.jsonList = null;
                        data.syncDataType = 4;
                        return data;
                    }
                    // Read before the switch since all three handled branches use them; any other
                    // dirty value is skipped by default.
                    String id = places.getString(0);
                    String revId = places.getString(1);
                    // dirty 1 is an insert, 3 an update and 2 a deletion.
                    switch (places.getInt(2)) {
                    case UploadDB.Constants.INSERT:
                        insertedItems++;
                        myPlaceJsonArray.put(makePlaceJSON(places, id, revId));
                        break;
                    case UploadDB.Constants.UPDATE:
                        updatedItems++;
                        myPlaceJsonArray.put(makePlaceJSON(places, id, revId));
                        break;
                    case UploadDB.Constants.DELETE:
                        // A deleted place without a rev_id never reached the server, so only its
                        // local row is removed.
                        if (revId == null || revId.isEmpty()) {
                            // Quoting turns ids 3 and 5 into '3','5' once joined.
                            placesNotInDB.add("'" + id + "'");
                        } else {
                            deletedItems++;
                            myPlaceJsonArray.put(makeDeleteJSON(id, revId));
                        }
                        break;
                    default:
                        break;
                    }
                }
                // Runs inside the try while the cursor is still open; these local-only rows add
                // nothing to deletedItems.
                if (placesNotInDB.size() > 0) {
                    UploadDBManager.getInstance().bulkDelete(UploadDB.MyPlace.CONTENT_URI,
                            "_id", TextUtils.join(",", placesNotInDB));
                    PlmLog.debug(TAG, "delete these items from local table "
                            + TextUtils.join(",", placesNotInDB));
                }
            }
        } finally {
            if (places != null) {
                places.close();
            }
        }

        // Looked up under 4, the same number the result carries as syncDataType.
        SyncMasterData mSyncMasterData = UploadDBManager.getInstance().getSyncTableEntry(4);
        SyncData data = new SyncData();
        // Example: one insert, two updates and no deletions give an array of 3 with created 1,
        // modified 2 and deleted 0. An array left empty, or a missing entry, yields -1 for all
        // three counts.
        if (mSyncMasterData != null && myPlaceJsonArray.length() >= 1) {
            data.created = insertedItems;
            data.modified = updatedItems;
            data.deleted = deletedItems;
            data.syncDataType = 4;
            JSONObject obj = new JSONObject();
            obj.accumulate(DOC_STR, myPlaceJsonArray);
            myPlaceJSONList.add(obj.toString());
            data.jsonList = myPlaceJSONList;
            data.syncType = mSyncMasterData.syncType;
        } else {
            data.modified = data.deleted = data.created = -1;
            data.jsonList = null;
            data.syncDataType = 4;
        }
        UploadDBManager.getInstance().close();
        return data;
    }

    /**
     * Builds the document for the cursor's current row from method_name, method_type and
     * method_value in columns 3 to 5; id and revId come from the caller.
     */
    private JSONObject makePlaceJSON(Cursor places, String id, String revId) throws JSONException {
        JSONObject metaData = new JSONObject();
        // Values go in unchanged: org.json's put drops the key when the value is null, so a null
        // column leaves that key out rather than sending an empty string.
        metaData.put(NAME_STR, places.getString(3));
        metaData.put(METHOD_STR, places.getString(4));
        metaData.put(VALUE_STR, places.getString(5));

        JSONObject placeObject = new JSONObject();
        placeObject.put(VERSION_STR, VER_STR_VALUE);
        placeObject.put(ID_STR, id);
        placeObject.put(TYPE_STR, TYPE_MYPLACE);
        placeObject.put(DOC_NUMBER_STR, ++myPlaceDocNumber);
        // Taken per document, so places in one batch can differ in time, while timestampGMT is the
        // inherited value they all share.
        placeObject.put(TIME_STAMP_STR, System.currentTimeMillis());
        placeObject.put(TIME_STAMP_GMT_STR, timestampGMT);
        // _rev is sent only when known, so places not yet on the server go as new documents.
        if (revId != null && !revId.isEmpty()) {
            placeObject.put(REV_STR, revId);
        }
        // Places are the phone's own: their rows carry no device_mode.
        placeObject.put(DEVICE_STR, UploadDataConstants.DEVICE_PHONE);
        placeObject.put(META_DATA_STR, metaData);
        return placeObject;
    }
}
