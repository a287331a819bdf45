package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;

/**
 * What the contacts, contact groups, call log and media handlers share: the check on the main
 * looper that starts their task, or waits while their type is being uploaded or its last changes
 * are not yet up (sync status 0 or 3), and the end of the task that writes the differences and
 * marks the type for upload. Each handler says only its type and how its task compares the
 * system's data with its local table.
 */
abstract class LocalTableSyncHandler {

    private static final int SYNC_DELAY = 15000;
    private static final int COUNTER_LIMIT = 11;

    private final String tag;
    private final int type;
    // as it is named in the logs, e.g. "Contacts"
    private final String name;
    private SyncTask mSyncTask;
    private int count = 0;

    LocalTableSyncHandler(String tag, int type, String name) {
        this.tag = tag;
        this.type = type;
        this.name = name;
    }

    /**
     * A new task for this handler's type. Called on the main looper.
     */
    abstract SyncTask newSyncTask();

    private void startSync() {
        mSyncTask = newSyncTask();
        try {
            mSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the system's data with the local table on the thread pool: new rows dirty 1,
     * changed rows dirty 3, gone rows dirty 2. An empty local table makes a full sync, which is
     * queued for upload at once; a delta waits for PLM_TRIGGER_SYNC.
     */
    abstract class SyncTask extends AsyncTask<Void, String, Integer> {

        private final Uri uri;
        private final String idColumn;
        final ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
        final ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
        // idColumn values of the gone rows, as the SQL literals updateDeletedItems takes
        final ArrayList<Object> deleteList = new ArrayList<Object>();
        int inserted = 0, deleted = 0, updated = 0;

        SyncTask(Uri uri, String idColumn) {
            this.uri = uri;
            this.idColumn = idColumn;
        }

        /**
         * Reads the local rows to compare with; returns whether there were any (a delta sync).
         */
        abstract boolean readLocal();

        /**
         * Reads the system's data and fills the lists and counts.
         */
        abstract void compare() throws Exception;

        void clearLocal() {
            UploadDBManager.getInstance().deleteAllEntries(uri);
        }

        void writeLocal() {
            if (insertList.size() > 0)
                UploadDBManager.getInstance().bulkInsert(uri, insertList);
            if (updateList.size() > 0)
                UploadDBManager.getInstance().bulkUpdate(uri, updateList);
            if (deleteList.size() > 0)
                UploadDBManager.getInstance().updateDeletedItems(type, uri, idColumn,
                        TextUtils.join(",", deleteList));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName(name + "AsyncTask");
            int syncType = -1;

            UploadDBManager.getInstance().getWritableDatabase();
            PlmLog.info(tag, name + " syncing started ");

            if (UploadDBManager.getInstance().getEntryFromSyncTable(type) < 1) {
                // PLM FIRST UPLOAD: clear the local table contents
                clearLocal();
            }
            boolean isDelta = readLocal();
            try {
                compare();
                syncType = isDelta ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A cancelled task has been replaced by a newer one, so it writes nothing.
                if (isCancelled()) {
                    inserted = deleted = updated = 0;
                } else {
                    writeLocal();
                }
            }

            PlmLog.debug(tag, "  No. of " + name + " items inserted = " + inserted + " and deleted = "
                    + deleted + " and updated = " + updated);

            // update sync table for the type, and on first upload put the type in the sync queue
            if (inserted > 0 || deleted > 0 || updated > 0) {
                UploadDBManager.getInstance().updateSyncTable(syncType, type);
                if (syncType == SyncData.FULL_UPLOAD) {
                    PLMSyncManager.getInstance().addToSyncQueue(type);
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

    /**
     * Bound to the main looper, whichever thread first asks for the instance.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != type) {
                return;
            }
            SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(type);
            boolean syncHandlerStatus = mSyncTask != null
                    && AsyncTask.Status.FINISHED != mSyncTask.getStatus();
            if (smd == null && !syncHandlerStatus) {
                PlmLog.debug(tag, "PLM FIRST UPLOAD: Starting sync handler async task for " + type);
                count = 0;
                startSync();
                return;
            }

            if (smd != null && smd.syncStatus != SyncResultData.NOT_SYNCED && smd.syncStatus != SyncResultData.EXCEPTION
                    && PLMSyncManager.getInstance().getSyncAction() != type) {
                PlmLog.debug(tag, "PLM DELTA UPLOAD: Starting sync handler async task for " + type);
                if (syncHandlerStatus) {
                    mSyncTask.cancel(true);
                    mSyncTask = null;
                }
                count = 0;
                startSync();
                return;
            }
            PlmLog.debug(tag, "waiting in sync handler for sync success for " + SYNC_DELAY + "ms");
            count++;
            if (count == COUNTER_LIMIT) {
                if (PLMSyncManager.getInstance().getSyncAction() != type) {
                    startSync();
                    count = 0;
                    PlmLog.debug(tag, "PLM Profiling :: Delta upload started for " + name + " : "
                            + System.currentTimeMillis());
                    return;
                }
                UploadDBManager.getInstance().getWritableDatabase();
                UploadDBManager.getInstance().updateInSyncTable(type, SyncResultData.EXCEPTION, SyncData.DELTA_UPLOAD);
                count = 0;
            }
            Message msg1 = new Message();
            msg1.what = type;
            this.removeMessages(type);
            this.sendMessageDelayed(msg1, SYNC_DELAY);
        }
    };

    public void checkAndSyncDb() {
        PlmLog.info(tag, "checkAndSyncDb started for " + name + " data");
        Message msg = new Message();
        msg.what = type;
        mHandler.removeMessages(type);
        mHandler.sendMessage(msg);
    }
}
