/*
 * Mirrors the system contacts into the contacts table, using each contact's last-updated timestamp
 * as its version. readLocal loads every stored contact_id with its version into contactsLocalMap.
 * compare then reads every contact from the provider, queues new ids for insert and ids whose
 * timestamp differs for update, and removes each seen id, so the ids left over are queued for
 * delete. getInstance keeps one handler, and newSyncTask gives a fresh task and map per run.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;

import java.util.HashMap;

/**
 * Keeps the contacts table (type 3) in step with the system's contacts: one row per contact,
 * whose version is the contact's last-updated timestamp. The composer reads the name and the
 * numbers from the contacts provider when it builds the documents.
 */
public class ContactsSyncHandler extends LocalTableSyncHandler {

    private static final String TAG = "ContactsSyncHandler";
    private static ContactsSyncHandler mContactsSyncHandler;

    private ContactsSyncHandler() {
        super(TAG, 3, "Contacts");
    }

    public static synchronized ContactsSyncHandler getInstance() {
        if (mContactsSyncHandler == null) {
            mContactsSyncHandler = new ContactsSyncHandler();
        }
        return mContactsSyncHandler;
    }

    @Override
    SyncTask newSyncTask() {
        // A new task each run, so contactsLocalMap starts empty every time.
        return new ContactsDBSyncTask();
    }

    private class ContactsDBSyncTask extends SyncTask {

        // contact_id -> version (the contact's last-updated timestamp) of every local row
        private final HashMap<Long, Long> contactsLocalMap = new HashMap<Long, Long>();

        ContactsDBSyncTask() {
            // deleteList receives contact_id values, matching the key column given here.
            super(UploadDB.Contacts.CONTENT_URI, UploadDB.Contacts.CONTACT_ID);
        }

        @Override
        boolean readLocal() {
            // Requires UploadDBManager.getInstance(Context) to have been called earlier; otherwise
            // this getInstance returns null.
            Cursor localContactsCursor = UploadDBManager.getInstance().query(
                    UploadDB.Contacts.CONTENT_URI,
                    new String[] { UploadDB.Contacts.CONTACT_ID, UploadDB.CommonColumns.VERSION },
                    null, null, null);
            if (localContactsCursor == null) {
                return false;
            }
            // True only when the table already holds rows; an empty table gives false.
            boolean isDelta = localContactsCursor.getCount() > 0;
            while (localContactsCursor.moveToNext()) {
                contactsLocalMap.put(localContactsCursor.getLong(0), localContactsCursor.getLong(1));
            }
            localContactsCursor.close();
            return isDelta;
        }

        @Override
        void compare() {
            // Columns by position: 0 _id, 1 last-updated timestamp, 2 times contacted
            Cursor phoneContactsCursor = PlmUploadService.getContext().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] { ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                            ContactsContract.Contacts.TIMES_CONTACTED },
                    null, null, null);
            // A null cursor queues nothing, deletes included, so the local table is left unchanged
            // when the provider query fails.
            if (phoneContactsCursor == null) {
                return;
            }
            try {
                while (phoneContactsCursor.moveToNext()) {
                    long contactId = phoneContactsCursor.getLong(0);
                    long version = phoneContactsCursor.getLong(1);
                    // Contact ids from the provider are unique, so each is handled once, either as
                    // new or against its stored version.
                    if (!contactsLocalMap.containsKey(contactId)) {
                        // insert new item
                        ContentValues cv = new ContentValues();
                        cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "con"));
                        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.INSERT);
                        cv.put(UploadDB.CommonColumns.DEVICE_MODE, 1);
                        // The version is stored so the next run can tell whether the contact
                        // changed.
                        cv.put(UploadDB.CommonColumns.VERSION, version);
                        cv.put(UploadDB.Contacts.CONTACT_ID, contactId);
                        // times_contacted is written only here, on insert.
                        cv.put(UploadDB.Contacts.TIMES_CONTACTED, phoneContactsCursor.getInt(2));
                        insertList.add(cv);
                        inserted++;
                    } else {
                        // A changed contact has a new timestamp. times_contacted is left as the
                        // provider's Contacts update wrote it.
                        if (contactsLocalMap.get(contactId) != version) {
                            ContentValues cv = new ContentValues();
                            cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "con"));
                            cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.UPDATE);
                            cv.put(UploadDB.CommonColumns.VERSION, version);
                            updateList.add(cv);
                            updated++;
                        }
                        // Every seen id is removed, changed or not, so only vanished contacts stay
                        // in the map.
                        contactsLocalMap.remove(contactId);
                    }
                }
                // remaining local contacts are no longer on the phone
                deleteList.addAll(contactsLocalMap.keySet());
                deleted = deleteList.size();
            } finally {
                // Closed in finally, so the cursor is released even if reading throws.
                phoneContactsCursor.close();
            }
        }
    }
}
