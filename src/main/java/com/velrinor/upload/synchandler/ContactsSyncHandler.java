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
 * Keeps the contacts table (type 3) in step with the system's contacts: one row per contact,
 * whose version is the contact's last-updated timestamp. The composer reads the name and the
 * numbers from the contacts provider when it builds the documents.
 */
public class ContactsSyncHandler {

    private static final String TAG = "ContactsSyncHandler";
    private static ContactsSyncHandler mContactsSyncHandler;
    private ContactsDBSyncTask mContactsDBSyncTask;
    private static final int SYNC_DELAY = 15000;
    private static final int COUNTER_LIMIT = 11;
    private static int count = 0;

    public static synchronized ContactsSyncHandler getInstance() {
        if (mContactsSyncHandler == null) {
            mContactsSyncHandler = new ContactsSyncHandler();
        }
        return mContactsSyncHandler;
    }

    private void startContactsSync() {
        try {
            mContactsDBSyncTask = new ContactsDBSyncTask();
            mContactsDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static class ContactsDBSyncTask extends AsyncTask<Void, String, Integer> {

        int inserted = 0, deleted = 0, updated = 0;

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName("ContactsAsyncTask");
            int syncType = -1;
            // contact_id -> version (the contact's last-updated timestamp) of every local row
            HashMap<Long, Long> contactsLocalMap = new HashMap<Long, Long>();

            UploadDBManager.getInstance().getWritableDatabase();
            PlmLog.info(TAG, "Contacts syncing started ");

            if (UploadDBManager.getInstance().getEntryFromSyncTable(3) < 1) {
                // PLM FIRST UPLOAD: clear contacts table contents
                UploadDBManager.getInstance().deleteAllEntries(UploadDB.Contacts.CONTENT_URI);
            }

            Cursor localContactsCursor = UploadDBManager.getInstance().query(
                    UploadDB.Contacts.CONTENT_URI,
                    new String[] { UploadDB.Contacts.CONTACT_ID, UploadDB.CommonColumns.VERSION },
                    null, null, null);
            if (localContactsCursor != null && localContactsCursor.moveToFirst()) {
                do {
                    contactsLocalMap.put(localContactsCursor.getLong(0), localContactsCursor.getLong(1));
                } while (localContactsCursor.moveToNext());
            }
            boolean isDelta = localContactsCursor != null && localContactsCursor.getCount() > 0;

            Cursor phoneContactsCursor = null;
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
            ArrayList<Long> deleteList = new ArrayList<Long>();
            try {
                // Columns by position: 0 _id, 1 last-updated timestamp, 2 times contacted
                phoneContactsCursor = PlmUploadService.getContext().getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[] { ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                                ContactsContract.Contacts.TIMES_CONTACTED },
                        null, null, null);

                if (phoneContactsCursor != null) {
                    while (phoneContactsCursor.moveToNext()) {
                        long contactId = phoneContactsCursor.getLong(0);
                        long version = phoneContactsCursor.getLong(1);
                        if (!contactsLocalMap.containsKey(contactId)) {
                            // insert new item
                            ContentValues cv = new ContentValues();
                            cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "con"));
                            cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.INSERT);
                            cv.put(UploadDB.CommonColumns.DEVICE_MODE, 1);
                            cv.put(UploadDB.CommonColumns.VERSION, version);
                            cv.put(UploadDB.Contacts.CONTACT_ID, contactId);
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
                            contactsLocalMap.remove(contactId);
                        }
                    }
                    // remaining local contacts are no longer on the phone
                    if (contactsLocalMap.size() > 0) {
                        deleteList.addAll(contactsLocalMap.keySet());
                        deleted = deleteList.size();
                    }
                }
                syncType = isDelta ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (phoneContactsCursor != null) {
                    phoneContactsCursor.close();
                }
                if (localContactsCursor != null) {
                    localContactsCursor.close();
                }
                if (insertList.size() > 0)
                    UploadDBManager.getInstance().bulkInsert(UploadDB.Contacts.CONTENT_URI, insertList);
                if (updateList.size() > 0)
                    UploadDBManager.getInstance().bulkUpdate(UploadDB.Contacts.CONTENT_URI, updateList);
                if (deleteList.size() > 0)
                    UploadDBManager.getInstance().updateDeletedItems(3,
                            UploadDB.Contacts.CONTENT_URI,
                            UploadDB.Contacts.CONTACT_ID, TextUtils.join(",", deleteList));
            }

            PlmLog.debug(TAG, "  No. of contacts inserted = " + inserted + " and deleted = " + deleted
                    + " and updated = " + updated);

            // update sync table for contacts, and on first upload put the type in the sync queue
            if (inserted > 0 || deleted > 0 || updated > 0) {
                UploadDBManager.getInstance().updateSyncTable(syncType, 3);
                if (syncType == 0) {
                    PLMSyncManager.getInstance().addToSyncQueue(3);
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
                case 3:
                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(3);
                    boolean syncHandlerStatus = mContactsDBSyncTask != null
                            && AsyncTask.Status.FINISHED != mContactsDBSyncTask.getStatus();
                    if (smd == null && !syncHandlerStatus) {
                        PlmLog.debug(TAG, "PLM FIRST UPLOAD: Starting sync handler async task for 3");
                        count = 0;
                        startContactsSync();
                        break;
                    }

                    if (smd != null && PLMSyncManager.getInstance().getSyncAction() != 3) {
                        PlmLog.debug(TAG, "PLM DELTA UPLOAD: Starting sync handler async task for 3");
                        if (syncHandlerStatus) {
                            mContactsDBSyncTask.cancel(true);
                            mContactsDBSyncTask = null;
                        }
                        count = 0;
                        startContactsSync();
                        break;
                    }
                    PlmLog.debug(TAG, "waiting in sync handler for sync success for " + SYNC_DELAY + "ms");
                    count++;
                    if (count == COUNTER_LIMIT) {
                        if (PLMSyncManager.getInstance().getSyncAction() != 3) {
                            startContactsSync();
                            count = 0;
                            break;
                        }
                        UploadDBManager.getInstance().getWritableDatabase();
                        UploadDBManager.getInstance().updateInSyncTable(3, 3, 1);
                    }
                    Message msg1 = new Message();
                    msg1.what = 3;
                    this.removeMessages(3);
                    this.sendMessageDelayed(msg1, SYNC_DELAY);
                    break;
                default:
                    break;
            }
        }
    };

    public void checkAndSyncDb() {
        PlmLog.info(TAG, "checkAndSyncDb started for Contacts data");
        Message msg = new Message();
        msg.what = 3;
        mHandler.removeMessages(3);
        mHandler.sendMessage(msg);
    }
}
