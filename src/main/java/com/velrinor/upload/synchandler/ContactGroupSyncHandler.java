package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the contacts_groups table (type 6) in step with the system's contact groups: one row per
 * group with its title.
 */
public class ContactGroupSyncHandler {

    private static final String TAG = "ContactGroupSyncHandler";
    private static ContactGroupSyncHandler mContactGroupSyncHandler;
    private ContactGroupDBSyncTask mContactGroupDBSyncTask;
    private static final int SYNC_DELAY = 15000;
    private static final int COUNTER_LIMIT = 11;
    private static int count = 0;

    public static synchronized ContactGroupSyncHandler getInstance() {
        if (mContactGroupSyncHandler == null) {
            mContactGroupSyncHandler = new ContactGroupSyncHandler();
        }
        return mContactGroupSyncHandler;
    }

    private void startContactGroupSync() {
        try {
            mContactGroupDBSyncTask = new ContactGroupDBSyncTask();
            mContactGroupDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static class ContactGroupDBSyncTask extends AsyncTask<Void, String, Integer> {

        int inserted = 0, deleted = 0, updated = 0;

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName("ContactGroupAsyncTask");
            int syncType = -1;
            // contact_grp_id -> contact_grp_name of every local row
            HashMap<Long, String> groupsLocalMap = new HashMap<Long, String>();

            UploadDBManager.getInstance().getWritableDatabase();
            PlmLog.info(TAG, "Contact groups syncing started ");

            if (UploadDBManager.getInstance().getEntryFromSyncTable(6) < 1) {
                // PLM FIRST UPLOAD: clear contact groups table contents
                UploadDBManager.getInstance().deleteAllEntries(UploadDB.ContactGroups.CONTENT_URI);
            }

            Cursor localGroupsCursor = UploadDBManager.getInstance().query(
                    UploadDB.ContactGroups.CONTENT_URI,
                    new String[] { UploadDB.ContactGroups.CONTACT_GROUP_ID,
                            UploadDB.ContactGroups.CONTACT_GROUP_NAME },
                    null, null, null);
            if (localGroupsCursor != null && localGroupsCursor.moveToFirst()) {
                do {
                    groupsLocalMap.put(localGroupsCursor.getLong(0), localGroupsCursor.getString(1));
                } while (localGroupsCursor.moveToNext());
            }
            boolean isDelta = localGroupsCursor != null && localGroupsCursor.getCount() > 0;

            Cursor phoneGroupsCursor = null;
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
            ArrayList<Long> deleteList = new ArrayList<Long>();
            try {
                // Columns by position: 0 _id, 1 title
                phoneGroupsCursor = PlmUploadService.getContext().getContentResolver().query(
                        ContactsContract.Groups.CONTENT_URI,
                        new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
                        null, null, null);

                if (phoneGroupsCursor != null) {
                    while (phoneGroupsCursor.moveToNext()) {
                        long groupId = phoneGroupsCursor.getLong(0);
                        String title = phoneGroupsCursor.getString(1);
                        if (!groupsLocalMap.containsKey(groupId)) {
                            // insert new item
                            ContentValues cv = new ContentValues();
                            cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(groupId, "grp"));
                            cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.INSERT);
                            cv.put(UploadDB.CommonColumns.DEVICE_MODE, 1);
                            cv.put(UploadDB.ContactGroups.CONTACT_GROUP_ID, groupId);
                            cv.put(UploadDB.ContactGroups.CONTACT_GROUP_NAME, title);
                            insertList.add(cv);
                            inserted++;
                        } else {
                            if (!TextUtils.equals(groupsLocalMap.get(groupId), title)) {
                                // renamed group
                                ContentValues cv = new ContentValues();
                                cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(groupId, "grp"));
                                cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.UPDATE);
                                cv.put(UploadDB.ContactGroups.CONTACT_GROUP_NAME, title);
                                updateList.add(cv);
                                updated++;
                            }
                            groupsLocalMap.remove(groupId);
                        }
                    }
                    // remaining local groups are no longer on the phone
                    if (groupsLocalMap.size() > 0) {
                        deleteList.addAll(groupsLocalMap.keySet());
                        deleted = deleteList.size();
                    }
                }
                syncType = isDelta ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (phoneGroupsCursor != null) {
                    phoneGroupsCursor.close();
                }
                if (localGroupsCursor != null) {
                    localGroupsCursor.close();
                }
                if (insertList.size() > 0)
                    UploadDBManager.getInstance().bulkInsert(UploadDB.ContactGroups.CONTENT_URI, insertList);
                if (updateList.size() > 0)
                    UploadDBManager.getInstance().bulkUpdate(UploadDB.ContactGroups.CONTENT_URI, updateList);
                if (deleteList.size() > 0)
                    UploadDBManager.getInstance().updateDeletedItems(6,
                            UploadDB.ContactGroups.CONTENT_URI,
                            UploadDB.ContactGroups.CONTACT_GROUP_ID, TextUtils.join(",", deleteList));
            }

            PlmLog.debug(TAG, "  No. of contact groups inserted = " + inserted + " and deleted = " + deleted
                    + " and updated = " + updated);

            // update sync table for contact groups, and on first upload put the type in the sync queue
            if (inserted > 0 || deleted > 0 || updated > 0) {
                UploadDBManager.getInstance().updateSyncTable(syncType, 6);
                if (syncType == 0) {
                    PLMSyncManager.getInstance().addToSyncQueue(6);
                }
            }
            UploadDBManager.getInstance().close();
            return syncType;
        }

        @Override
        protected void onPostExecute(Integer res) {
            cancel(true);
        }
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(6);
                    boolean syncHandlerStatus = mContactGroupDBSyncTask != null
                            && AsyncTask.Status.FINISHED != mContactGroupDBSyncTask.getStatus();
                    if (smd == null && !syncHandlerStatus) {
                        PlmLog.debug(TAG, "PLM FIRST UPLOAD: Starting sync handler async task for 6");
                        count = 0;
                        startContactGroupSync();
                        break;
                    }

                    if (smd != null && PLMSyncManager.getInstance().getSyncAction() != 6) {
                        PlmLog.debug(TAG, "PLM DELTA UPLOAD: Starting sync handler async task for 6");
                        if (syncHandlerStatus) {
                            mContactGroupDBSyncTask.cancel(true);
                            mContactGroupDBSyncTask = null;
                        }
                        count = 0;
                        startContactGroupSync();
                        break;
                    }
                    PlmLog.debug(TAG, "waiting in sync handler for sync success for " + SYNC_DELAY + "ms");
                    count++;
                    if (count == COUNTER_LIMIT) {
                        if (PLMSyncManager.getInstance().getSyncAction() != 6) {
                            startContactGroupSync();
                            count = 0;
                            break;
                        }
                        UploadDBManager.getInstance().getWritableDatabase();
                        UploadDBManager.getInstance().updateInSyncTable(6, 3, 1);
                    }
                    Message msg1 = new Message();
                    msg1.what = 6;
                    this.removeMessages(6);
                    this.sendMessageDelayed(msg1, SYNC_DELAY);
                    break;
                default:
                    break;
            }
        }
    };

    public void checkAndSyncDb() {
        PlmLog.info(TAG, "checkAndSyncDb started for ContactGroups data");
        Message msg = new Message();
        msg.what = 6;
        mHandler.removeMessages(6);
        mHandler.sendMessage(msg);
    }
}
