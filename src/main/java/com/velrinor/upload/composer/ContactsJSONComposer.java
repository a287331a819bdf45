package com.velrinor.upload.composer;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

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
 * Builds one upload document from Contacts rows whose dirty value is not 4. A contact's name,
 * phonetic name and numbers are read from the contacts provider by contact_id; the alias and
 * times contacted come from the local row.
 */
class ContactsJSONComposer extends JSONComposer implements IJSONComposer {

	private static final String TAG = "ContactsJSONComposer";
	private static final String TYPE_CONTACT = "contact";
	private static final String NAME_STR = "name";
	private static final String PHONETIC_NAME_STR = "phonetic_name";
	private static final String NUMBERS_STR = "numbers";
	private static final String CONFIRMED_ALIAS_STR = "confirmed_alias";
	private static final String CONFIRMED_PHONETIC_ALIAS_STR = "confirmed_phonetic_alias";
	private static final String TIMES_CONTACTED_STR = "times_contacted";
	private ArrayList<String> contactsJSONList = null;
	private static int contactsDocNumber = 0;

	ContactsJSONComposer() {
		contactsJSONList = new ArrayList<String>();
	}

	@Override
	public SyncData makeJSON() throws JSONException {
		return makeContactsJSON();
	}

	private SyncData makeContactsJSON() throws JSONException {
		JSONArray contactsJsonArray = new JSONArray();

		int deletedItems = 0, insertedItems = 0, updatedItems = 0;
		UploadDBManager.getInstance().getWritableDatabase();
		// Columns by position: 0 _id, 1 rev_id, 2 device_mode, 3 dirty, 4 contact_id,
		// 5 confirmed_alias, 6 confirmed_phonetic_alias, 7 times_contacted
		Cursor contacts = UploadDBManager.getInstance().query(
				UploadDB.Contacts.CONTENT_URI,
				new String[] { "_id", "rev_id", "device_mode", "dirty", "contact_id",
						"confirmed_alias", "confirmed_phonetic_alias", "times_contacted" },
				"dirty != ?", new String[] { Integer.toString(UploadDB.Constants.SYNCED) }, null);

		try {
			if (contacts != null) {
				if (contacts.getCount() > 0) {
					ArrayList<String> contactsNotInDB = new ArrayList<String>();
					while (contacts.moveToNext()) {
						// Sync was stopped: report nothing to upload
						if (PLMSyncManager.getInstance().mSyncState == 0) {
							SyncData data = new SyncData();
							data.modified = data.deleted = data.created = -1;
							data.jsonList = null;
							data.syncDataType = 3;
							return data;
						}
						switch (contacts.getInt(3)) {
						case UploadDB.Constants.INSERT:
							if (makeContactJSON(contactsJsonArray, contacts)) {
								insertedItems++;
							}
							break;
						case UploadDB.Constants.UPDATE:
							if (makeContactJSON(contactsJsonArray, contacts)) {
								updatedItems++;
							}
							break;
						case UploadDB.Constants.DELETE: {
							String rev_id = contacts.getString(1);
							String _id = contacts.getString(0);
							// A deleted contact without a rev_id was never uploaded, so only its
							// local row is removed.
							if (rev_id == null || rev_id.isEmpty()) {
								contactsNotInDB.add("'" + _id + "'");
							} else {
								deletedItems++;
								contactsJsonArray.put(makeDeleteJSON(_id, rev_id));
							}
							break;
						}
						default:
							break;
						}
					}
					if (contactsNotInDB.size() > 0) {
						UploadDBManager.getInstance().bulkDelete(UploadDB.Contacts.CONTENT_URI,
								"_id", TextUtils.join(",", contactsNotInDB));
						PlmLog.debug(TAG, "delete these items from local table "
								+ TextUtils.join(",", contactsNotInDB));
					}
				}
			}
		} finally {
			if (contacts != null) {
				contacts.close();
				contacts = null;
			}
		}

		SyncMasterData mSyncMasterData = UploadDBManager.getInstance().getSyncTableEntry(3);
		SyncData data = new SyncData();
		// When there are no changes or the sync table has no type 3 entry, the counts are -1 and
		// jsonList is null.
		if (mSyncMasterData != null && contactsJsonArray.length() >= 1) {
			data.created = insertedItems;
			data.modified = updatedItems;
			data.deleted = deletedItems;
			data.syncDataType = 3;
			JSONObject obj = new JSONObject();
			obj.accumulate(DOC_STR, contactsJsonArray);
			contactsJSONList.add(obj.toString());
			data.jsonList = contactsJSONList;
			data.syncType = mSyncMasterData.syncType;
		} else {
			data.modified = data.deleted = data.created = -1;
			data.jsonList = null;
			data.syncDataType = 3;
		}
		UploadDBManager.getInstance().close();
		// doc_number restarts at 1 for the next batch.
		contactsDocNumber = 0;
		return data;
	}

	/*
	 * Reads the contact from the contacts provider and adds its document. A contact that is no
	 * longer there is skipped: the handler marks it deleted on its next run.
	 */
	private boolean makeContactJSON(JSONArray contactsJsonArray, Cursor contacts) throws JSONException {
		String contactId = contacts.getString(4);
		String name;
		String phoneticName;
		Cursor contact = PlmUploadService.getContext().getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.PHONETIC_NAME },
				ContactsContract.Contacts._ID + " = ?", new String[] { contactId }, null);
		try {
			if (contact == null || !contact.moveToFirst()) {
				return false;
			}
			name = contact.getString(0);
			phoneticName = contact.getString(1);
		} finally {
			if (contact != null) {
				contact.close();
			}
		}

		JSONArray numbers = new JSONArray();
		Cursor phones = PlmUploadService.getContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { contactId }, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				numbers.put(phones.getString(0));
			}
			phones.close();
		}

		JSONObject metaData = new JSONObject();
		metaData.put(NAME_STR, name == null ? "" : name);
		metaData.put(PHONETIC_NAME_STR, phoneticName == null ? "" : phoneticName);
		metaData.put(NUMBERS_STR, numbers);
		metaData.put(CONFIRMED_ALIAS_STR, contacts.isNull(5) ? "" : contacts.getString(5));
		metaData.put(CONFIRMED_PHONETIC_ALIAS_STR, contacts.isNull(6) ? "" : contacts.getString(6));
		metaData.put(TIMES_CONTACTED_STR, contacts.getInt(7));

		String rev_id = contacts.getString(1);
		JSONObject contactObject = new JSONObject();
		contactObject.put(VERSION_STR, VER_STR_VALUE);
		contactObject.put(ID_STR, contacts.getString(0));
		contactObject.put(TYPE_STR, TYPE_CONTACT);
		contactObject.put(DOC_NUMBER_STR, ++contactsDocNumber);
		contactObject.put(TIME_STAMP_STR, System.currentTimeMillis());
		contactObject.put(TIME_STAMP_GMT_STR, timestampGMT);
		// _rev is sent only when known, so contacts not yet on the server go as new documents.
		if (rev_id != null && !rev_id.isEmpty()) {
			contactObject.put(REV_STR, rev_id);
		}
		contactObject.put(DEVICE_STR, PLMUtils.getDeviceType(contacts.getInt(2)));
		contactObject.put(META_DATA_STR, metaData);
		contactsJsonArray.put(contactObject);
		return true;
	}
}
