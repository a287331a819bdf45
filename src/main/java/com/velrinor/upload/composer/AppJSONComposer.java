package com.velrinor.upload.composer;

import android.database.Cursor;
import android.text.TextUtils;

import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one upload document from Application rows with device_mode 1 whose dirty value is not 4.
 */
class AppJSONComposer extends JSONComposer implements IJSONComposer {

	private static final String TYPE_APPLICATION = "application";
	private static final String NAME_STR = "name";
	private static final String PRE_INSTALLED = "preinstalled";
	private static final String CUSTOM_ID = "customid";
	private static final String PACKAGENAME_STR = "packagename";
	private ArrayList<String> appJSONList = null;
	/**
	 * Static and never reset in this class, so doc_number keeps growing across instances and
	 * calls.
	 */
	private static int appDocNumber = 0;

	AppJSONComposer() {
		appJSONList = new ArrayList<String>();
	}

	@Override
	public SyncData makeJSON() throws JSONException {
		return makeAppJSON();
	}

	private SyncData makeAppJSON() throws JSONException {
		JSONArray appJsonArray = new JSONArray();

		// Table columns
		int dirty, predefined, deviceModeID;

		int deletedItems = 0, insertedItems = 0, updatedItems = 0;

		UploadDBManager.getInstance().getWritableDatabase();
		Cursor apps = UploadDBManager.getInstance().query(
				UploadDB.Application.CONTENT_URI,
				null,
				"dirty != ?  AND device_mode = ?",
				new String[] { Integer.toString(UploadDB.Constants.SYNCED),
						Integer.toString(UploadDataConstants.DEVICE_PHONE_ID) }, null);
		try {
			if (apps != null) {
				if (apps.getCount() > 0) {
					ArrayList<String> appsNotInDB = new ArrayList<String>();
					String appID = null;
					while (apps.moveToNext()) {
						// Sync was stopped: report nothing to upload
						if (PLMSyncManager.getInstance().mSyncState == 0) {
							SyncData data = new SyncData();
							data.modified = data.deleted = data.created = -1;
							data.jsonList = null;
							data.syncDataType = 1;
							return data;
						}
						dirty = apps.getInt(apps
								.getColumnIndexOrThrow("dirty"));
						appID = apps.getString(apps
								.getColumnIndexOrThrow("_id"));
						// dirty 2 is a deletion. Without a rev_id the row never reached the
						// server, so only the local row is removed. Otherwise a delete document is
						// sent.
						if (dirty == UploadDB.Constants.DELETE) {
							String rev_id = apps.getString(apps
									.getColumnIndexOrThrow("rev_id"));
							if (rev_id == null || rev_id.isEmpty()) {
								// Quoted for the comma-joined value passed to bulkDelete, e.g.
								// 'a','b'.
								appsNotInDB.add("'" + appID + "'");
								continue;
							} else {
								deletedItems++;
								appJsonArray.put(makeDeleteJSON(appID, rev_id));
								continue;
							}
						}
						String appName = apps.getString(apps
								.getColumnIndexOrThrow("name")).replace("\u00a0", " ");
						// Takes the text after the first underscore, e.g. "1_com.app.x" gives
						// "com.app.x". With no underscore, the whole id is used.
						String packageNameStr = appID.substring(appID.indexOf("_") + 1,
								appID.length());
						predefined = apps
								.getInt(apps
										.getColumnIndexOrThrow("pre_installed"));
						boolean preInstalled = predefined == 1;
						String customId = apps.getString(apps
								.getColumnIndexOrThrow("custom_id"));
						deviceModeID = apps.getInt(apps
								.getColumnIndexOrThrow("device_mode"));
						JSONObject metaData = new JSONObject();
						metaData.put(NAME_STR, appName);
						metaData.put(PRE_INSTALLED, preInstalled);
						metaData.put(CUSTOM_ID, customId);
						metaData.put(PACKAGENAME_STR, packageNameStr);
						JSONObject appObject = new JSONObject();
						appObject.put(VERSION_STR, VER_STR_VALUE);
						appObject.put("_id", appID);
						appObject.put("type", TYPE_APPLICATION);
						appObject.put("doc_number", ++appDocNumber);
						appObject.put("timestamp",
								System.currentTimeMillis());
						appObject.put("timestamp_GMT",
								timestampGMT);
						appObject.put("device", PLMUtils.getDeviceType(deviceModeID));
						appObject.put("meta_data", metaData);

						// If the application is already synced then update
						// actual revision id
						if (dirty == UploadDB.Constants.UPDATE) {
							updatedItems++;
							String rev_id = apps.getString(apps
									.getColumnIndexOrThrow("rev_id"));
							appObject.put("_rev", rev_id);
						} else {
							insertedItems++;
						}

						appJsonArray.put(appObject);
					}
					if (appsNotInDB.size() > 0) {
						UploadDBManager.getInstance().bulkDelete(UploadDB.Application.CONTENT_URI, "_id",
								TextUtils.join(",", appsNotInDB));
						PlmLog.debug(
								"AppJSONComposer",
								"delete these items from local table "
										+ TextUtils.join(",", appsNotInDB));

					}
				}
			}
		} finally {
			if (apps != null) {
				apps.close();
			}
		}

		SyncMasterData mSyncMasterData = UploadDBManager.getInstance()
				.getSyncTableEntry(1);
		SyncData data = new SyncData();
		// When nothing changed or the sync table has no type 1 entry, the counts are -1 and
		// jsonList is null.
		if (mSyncMasterData != null
				&& ((insertedItems >= 1) || (deletedItems >= 1) || updatedItems >= 1)) {
			// no of created items
			data.created = insertedItems;
			data.modified = updatedItems;
			// no of deleted items
			data.deleted = deletedItems;

			data.syncDataType = 1;
			JSONObject obj = new JSONObject();
			// Wraps the array as {"docs": [...]}.
			obj.accumulate("docs", appJsonArray);
			// appJSONList lives on the instance, so repeated calls on one composer append further
			// documents.
			appJSONList.add(obj.toString());
			data.jsonList = appJSONList;
			data.syncType = mSyncMasterData.syncType;
		} else {
			data.modified = data.deleted = data.created = -1;
			data.jsonList = null;
			data.syncDataType = 1;
		}
		UploadDBManager.getInstance().close();
		return data;
	}
}
