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
 * Builds one upload document from CallLog rows whose dirty value is not 4: each called contact
 * (its contact document's id) with its call frequency and rank.
 */
class CallLogJsonComposer extends JSONComposer implements IJSONComposer {

	private static final String TAG = "CallLogJsonComposer";
	private static final String TYPE_CALL_LOG = "call log";
	private static final String CONTACT_STR = "contact";
	private static final String FREQUENCY_STR = "frequency";
	private static final String RANK_STR = "rank";
	private ArrayList<String> callLogJSONList = null;
	private static int callLogDocNumber = 0;

	CallLogJsonComposer() {
		callLogJSONList = new ArrayList<String>();
	}

	@Override
	public SyncData makeJSON() throws JSONException {
		return makeCallLogJSON();
	}

	private SyncData makeCallLogJSON() throws JSONException {
		JSONArray callLogJsonArray = new JSONArray();

		int deletedItems = 0, insertedItems = 0, updatedItems = 0;
		UploadDBManager.getInstance().getWritableDatabase();
		// Columns by position: 0 _id, 1 rev_id, 2 device_mode, 3 dirty, 4 contact_id,
		// 5 call_frequency, 6 call_frequency_rank
		Cursor callLogs = UploadDBManager.getInstance().query(
				UploadDB.CallLog.CONTENT_URI,
				new String[] { "_id", "rev_id", "device_mode", "dirty", "contact_id",
						"call_frequency", "call_frequency_rank" },
				"dirty != ?", new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null);

		try {
			if (callLogs != null) {
				if (callLogs.getCount() > 0) {
					ArrayList<String> callLogsNotInDB = new ArrayList<String>();
					while (callLogs.moveToNext()) {
						// Sync was stopped: report nothing to upload
						if (PLMSyncManager.getInstance().mSyncState == 0) {
							SyncData data = new SyncData();
							data.modified = data.deleted = data.created = -1;
							data.jsonList = null;
							data.syncDataType = 11;
							return data;
						}
						switch (callLogs.getInt(3)) {
						case UploadDB.Constants.INSERT:
							insertedItems++;
							makeCallLogItemJSON(callLogJsonArray, callLogs);
							break;
						case UploadDB.Constants.UPDATE:
							updatedItems++;
							makeCallLogItemJSON(callLogJsonArray, callLogs);
							break;
						case UploadDB.Constants.DELETE: {
							String rev_id = callLogs.getString(1);
							String _id = callLogs.getString(0);
							// Without a rev_id the row never reached the server, so only the
							// local row is removed.
							if (rev_id == null || rev_id.isEmpty()) {
								callLogsNotInDB.add("'" + _id + "'");
							} else {
								deletedItems++;
								callLogJsonArray.put(makeDeleteJSON(_id, rev_id));
							}
							break;
						}
						default:
							break;
						}
					}
					if (callLogsNotInDB.size() > 0) {
						UploadDBManager.getInstance().bulkDelete(UploadDB.CallLog.CONTENT_URI,
								"_id", TextUtils.join(",", callLogsNotInDB));
						PlmLog.debug(TAG, "delete these items from local table "
								+ TextUtils.join(",", callLogsNotInDB));
					}
				}
			}
		} finally {
			if (callLogs != null) {
				callLogs.close();
				callLogs = null;
			}
		}

		SyncMasterData mSyncMasterData = UploadDBManager.getInstance().getSyncTableEntry(11);
		SyncData data = new SyncData();
		// When there are no changes or the sync table has no type 11 entry, the counts are -1
		// and jsonList is null.
		if (mSyncMasterData != null && callLogJsonArray.length() >= 1) {
			data.created = insertedItems;
			data.modified = updatedItems;
			data.deleted = deletedItems;
			data.syncDataType = 11;
			JSONObject obj = new JSONObject();
			obj.accumulate(DOC_STR, callLogJsonArray);
			callLogJSONList.add(obj.toString());
			data.jsonList = callLogJSONList;
			data.syncType = mSyncMasterData.syncType;
		} else {
			data.modified = data.deleted = data.created = -1;
			data.jsonList = null;
			data.syncDataType = 11;
		}
		UploadDBManager.getInstance().close();
		// doc_number restarts at 1 for the next batch.
		callLogDocNumber = 0;
		return data;
	}

	private void makeCallLogItemJSON(JSONArray callLogJsonArray, Cursor callLogs) throws JSONException {
		JSONObject metaData = new JSONObject();
		// the contact's document in type 3
		metaData.put(CONTACT_STR, PLMUtils.encodedId(callLogs.getLong(4), "con"));
		metaData.put(FREQUENCY_STR, callLogs.getInt(5));
		metaData.put(RANK_STR, callLogs.getInt(6));

		String rev_id = callLogs.getString(1);
		JSONObject callLogObject = new JSONObject();
		callLogObject.put(VERSION_STR, VER_STR_VALUE);
		callLogObject.put(ID_STR, callLogs.getString(0));
		callLogObject.put(TYPE_STR, TYPE_CALL_LOG);
		callLogObject.put(DOC_NUMBER_STR, ++callLogDocNumber);
		callLogObject.put(TIME_STAMP_STR, System.currentTimeMillis());
		callLogObject.put(TIME_STAMP_GMT_STR, timestampGMT);
		// _rev is sent only when known, so rows not yet on the server go as new documents.
		if (rev_id != null && !rev_id.isEmpty()) {
			callLogObject.put(REV_STR, rev_id);
		}
		callLogObject.put(DEVICE_STR, PLMUtils.getDeviceType(callLogs.getInt(2)));
		callLogObject.put(META_DATA_STR, metaData);
		callLogJsonArray.put(callLogObject);
	}
}
