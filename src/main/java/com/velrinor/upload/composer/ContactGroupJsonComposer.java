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
 * Builds one upload document from ContactGroups rows whose dirty value is not 4.
 */
class ContactGroupJsonComposer extends JSONComposer implements IJSONComposer {

	private static final String NAME_STR = "name";

	private static final String TYPE_CONTACT_GROUP = "contact group";
	private ArrayList<String> contactGroupsJSONList = null;
	private static int contactGroupsDocNumber =0;
	ContactGroupJsonComposer() {
		contactGroupsJSONList = new ArrayList<String>();
	}

	@Override
	public SyncData makeJSON() throws JSONException {
		return makeContactGroupsJSON();
	}

	private SyncData makeContactGroupsJSON() throws JSONException {
		JSONArray contactGroupsJsonArray = new JSONArray();

		int deletedItems = 0, insertedItems = 0, updatedItems = 0;
		UploadDBManager.getInstance().getWritableDatabase();
		// Columns are read by position in projection order: 0 _id, 1 rev_id, 2 device_mode, 3
		// dirty, 4 contact_grp_name. Reordering the projection changes every getInt and getString
		// below.
		Cursor contactgroups = UploadDBManager.getInstance().query(
				UploadDB.ContactGroups.CONTENT_URI,
				new String[] { "_id", "rev_id",
						"device_mode",
						"dirty", // 3
						"contact_grp_name" }, "dirty != ?",
				new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null);

		try {
			if (contactgroups != null) {
				if (contactgroups.getCount() > 0) {
					ArrayList<String> contactGroupsNotInDB = new ArrayList<String>();
					while (contactgroups.moveToNext()) {
						// Sync was stopped: report nothing to upload
						if (PLMSyncManager.getInstance().mSyncState == 0) {
							SyncData data = new SyncData();
							data.modified = data.deleted = data.created = -1;
							data.jsonList = null;
							data.syncDataType = 6;
							return data;
						}
						// dirty 1 is an insert, 3 an update and 2 a deletion. Other values are
						// skipped.
						switch (contactgroups.getInt(3)) {
						case UploadDB.Constants.INSERT:
							insertedItems++;
							makeGroupJSON(contactGroupsJsonArray, contactgroups);
							break;
						case UploadDB.Constants.UPDATE:
							updatedItems++;
							makeGroupJSON(contactGroupsJsonArray, contactgroups);
							break;
						case UploadDB.Constants.DELETE: {
							String rev_id = contactgroups.getString(1);
							String _id = contactgroups.getString(0);
							// A deleted group without a rev_id was never uploaded, so only its
							// local row is removed.
							if (rev_id == null || rev_id.isEmpty()) {
								contactGroupsNotInDB.add("'" + _id + "'");
								continue;
							} else {
								deletedItems++;
								contactGroupsJsonArray.put(makeDeleteJSON(_id,
										rev_id));
								continue;
							}
						}
						default:
							break;
						}
					}
					if (contactGroupsNotInDB.size() > 0) {
						UploadDBManager.getInstance().
							bulkDelete(UploadDB.ContactGroups.CONTENT_URI,
								"_id",
								TextUtils.join(",", contactGroupsNotInDB));
						PlmLog.debug("ContactGroupJSONComposer", "delete these items from local table "
								+ TextUtils.join(",", contactGroupsNotInDB));
					}
				}
			}
		} finally {
			if (contactgroups != null) {
				contactgroups.close();
			}
		}

		SyncMasterData mSyncMasterData = UploadDBManager.getInstance()
				.getSyncTableEntry(6);
		SyncData data = new SyncData();
		// When there are no changes or the sync table has no type 6 entry, the counts are -1 and
		// jsonList is null.
		if (mSyncMasterData != null
				&& ((contactGroupsJSONList.size() >= 1)
						|| (contactGroupsJsonArray.length() >= 1))) {
			// no of created items
			data.created = insertedItems;
			data.modified = updatedItems;
			// no of deleted items
			data.deleted = deletedItems;

			data.syncDataType = 6;
			JSONObject obj = new JSONObject();
			// Wraps the array as {"docs": [...]}.
			obj.accumulate("docs", contactGroupsJsonArray);
			contactGroupsJSONList.add(obj.toString());
			data.jsonList = contactGroupsJSONList;
			data.syncType = mSyncMasterData.syncType;
		} else {
			data.modified = data.deleted = data.created = -1;
			data.jsonList = null;
			data.syncDataType = 6;
		}
		UploadDBManager.getInstance().close();
		// doc_number restarts at 1 for the next batch.
		contactGroupsDocNumber = 0;
		return data;
	}

	/*
	 * extracts information from cursor and add to JSON
	 */
	private void makeGroupJSON(JSONArray contactGroupsJsonArray, Cursor contactgroups) throws JSONException {
		// Fetch group name
		String name = contactgroups.getString(4);

		// Fetch group id
		String id = contactgroups.getString(0);

		String rev_id = contactgroups.getString(1);

		int deviceModeID = contactgroups.getInt(2);

		// Group meta data

		JSONObject contact = new JSONObject();
		// A null group name is sent as an empty string.
		if (name == null)
			name = "";
		contact.put(NAME_STR, name);

		JSONObject contactGroupsObject = new JSONObject();
		contactGroupsObject.put(VERSION_STR, VER_STR_VALUE);
		contactGroupsObject.put("_id", id);

		contactGroupsObject.put("type", TYPE_CONTACT_GROUP);
		// add the document number
		contactGroupsObject.put("doc_number", ++contactGroupsDocNumber);
		contactGroupsObject.put("timestamp",
				System.currentTimeMillis());
		contactGroupsObject.put("timestamp_GMT",
				timestampGMT);

		// _rev is sent only when known, so groups not yet on the server go as new documents.
		if ((rev_id != null) && (!rev_id.isEmpty())) {
			contactGroupsObject.put("_rev", rev_id);
		}
		contactGroupsObject.put("device", PLMUtils.getDeviceType(deviceModeID));
		contactGroupsObject.put("meta_data", contact);
		contactGroupsJsonArray.put(contactGroupsObject);
	}

}
