/*
 * Mirrors the system contact groups into the contacts_groups table. readLocal loads every stored
 * group id with its name into groupsLocalMap. compare then reads every group from the contacts
 * provider, queues unknown ids for insert and groups whose title differs for update, and removes
 * each seen id from the map, so the ids left over are queued for delete. getInstance keeps one
 * handler, and each run gets a fresh task from newSyncTask.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;

import java.util.HashMap;

/**
 * Keeps the contacts_groups table (type 6) in step with the system's contact groups: one row per
 * group with its title.
 */
public class ContactGroupSyncHandler extends LocalTableSyncHandler {

    private static final String TAG = "ContactGroupSyncHandler";
    private static ContactGroupSyncHandler mContactGroupSyncHandler;

    private ContactGroupSyncHandler() {
        super(TAG, 6, "ContactGroups");
    }

    public static synchronized ContactGroupSyncHandler getInstance() {
        if (mContactGroupSyncHandler == null) {
            mContactGroupSyncHandler = new ContactGroupSyncHandler();
        }
        return mContactGroupSyncHandler;
    }

    @Override
    SyncTask newSyncTask() {
        // A new task each run, so groupsLocalMap never carries groups over from an earlier run.
        return new ContactGroupDBSyncTask();
    }

    private class ContactGroupDBSyncTask extends SyncTask {

        // contact_grp_id -> contact_grp_name of every local row
        private final HashMap<Long, String> groupsLocalMap = new HashMap<Long, String>();

        ContactGroupDBSyncTask() {
            // deleteList is filled with group ids, matching the key column given here.
            super(UploadDB.ContactGroups.CONTENT_URI, UploadDB.ContactGroups.CONTACT_GROUP_ID);
        }

        @Override
        boolean readLocal() {
            // Needs UploadDBManager.getInstance(Context) to have run before, or the no-argument
            // getInstance returns null.
            Cursor localGroupsCursor = UploadDBManager.getInstance().query(
                    UploadDB.ContactGroups.CONTENT_URI,
                    new String[] { UploadDB.ContactGroups.CONTACT_GROUP_ID,
                            UploadDB.ContactGroups.CONTACT_GROUP_NAME },
                    null, null, null);
            if (localGroupsCursor == null) {
                return false;
            }
            // True only when the table already has rows, so an empty or freshly recreated table
            // gives false.
            boolean isDelta = localGroupsCursor.getCount() > 0;
            while (localGroupsCursor.moveToNext()) {
                groupsLocalMap.put(localGroupsCursor.getLong(0), localGroupsCursor.getString(1));
            }
            localGroupsCursor.close();
            return isDelta;
        }

        @Override
        void compare() {
            // Columns by position: 0 _id, 1 title
            Cursor phoneGroupsCursor = PlmUploadService.getContext().getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
                    null, null, null);
            // With no cursor nothing is queued, not even deletes, so a failed provider query
            // leaves the local table as it is.
            if (phoneGroupsCursor == null) {
                return;
            }
            try {
                while (phoneGroupsCursor.moveToNext()) {
                    long groupId = phoneGroupsCursor.getLong(0);
                    String title = phoneGroupsCursor.getString(1);
                    // Group ids come from the provider's _id, so each appears once, and the map
                    // lookup decides between insert and compare.
                    if (!groupsLocalMap.containsKey(groupId)) {
                        // insert new item
                        ContentValues cv = new ContentValues();
                        cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(groupId, "grp"));
                        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.INSERT);
                        // device_mode is set only on insert; a rename update leaves it as stored.
                        cv.put(UploadDB.CommonColumns.DEVICE_MODE, 1);
                        cv.put(UploadDB.ContactGroups.CONTACT_GROUP_ID, groupId);
                        cv.put(UploadDB.ContactGroups.CONTACT_GROUP_NAME, title);
                        insertList.add(cv);
                        inserted++;
                    } else {
                        // TextUtils.equals treats two nulls as equal and null against any text as
                        // different, so a group whose title becomes empty-null or gains one is
                        // updated.
                        if (!TextUtils.equals(groupsLocalMap.get(groupId), title)) {
                            // renamed group
                            ContentValues cv = new ContentValues();
                            cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(groupId, "grp"));
                            cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.UPDATE);
                            cv.put(UploadDB.ContactGroups.CONTACT_GROUP_NAME, title);
                            updateList.add(cv);
                            updated++;
                        }
                        // Removing every seen id, changed or not, is what leaves only vanished
                        // groups in the map.
                        groupsLocalMap.remove(groupId);
                    }
                }
                // remaining local groups are no longer on the phone
                deleteList.addAll(groupsLocalMap.keySet());
                deleted = deleteList.size();
            } finally {
                // Closed in finally, so an exception while reading still releases the cursor.
                phoneGroupsCursor.close();
            }
        }
    }
}
