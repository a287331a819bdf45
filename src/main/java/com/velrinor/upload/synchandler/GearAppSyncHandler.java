/*
 * Mirrors the wearable's app list, read from a content provider, into the local upload table's
 * Application rows for the gear device mode, then records a sync-table entry for data type 14 and
 * queues that type with PLMSyncManager. checkAndSyncDb posts a message to mHandler, which starts a
 * full upload when no task is running and there is no sync entry or no intent. Otherwise it starts
 * a delta upload once the stored sync status shows the previous upload was handled, and re-polls
 * every 10 seconds until then. The singleton, the static wait counter and the one tracked
 * GearAppDBSyncTask are shared between the handler and startAsyncTask. Starting a task cancels any
 * unfinished one, and a cancelled task skips its table writes.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GearAppSyncHandler {
    private static final String TAG = "GearAppSyncHandler";
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one handler, one
     * tracked task and one wait counter.
     */
    private static GearAppSyncHandler mGearAppSyncHandler;
    /**
     * The only task this class tracks; it is replaced whenever a new full or delta upload starts,
     * after the previous one is cancelled if it has not finished.
     */
    private GearAppDBSyncTask mGearAppDBSyncTask;

    /**
     * Milliseconds between handler re-polls while the previous upload for type 14 has not been
     * handled yet.
     */
    private static final int SYNC_DELAY = 10000;

    /**
     * After this many consecutive waits, which is eleven 10-second delays, the sync-table entry
     * for type 14 is overwritten with status EXCEPTION and the counter restarts.
     */
    private static final int COUNTER_LIMIT = 11;

    /**
     * Counts consecutive re-polls in the waiting branch; it is reset to zero whenever a full or
     * delta task is started from the handler.
     */
    private static int count = 0;

    private GearAppSyncHandler() {

    }

    public static synchronized GearAppSyncHandler getInstance() {
        if (mGearAppSyncHandler == null) {
            mGearAppSyncHandler = new GearAppSyncHandler();
        }
        return mGearAppSyncHandler;
    }

    /**
     * Drops every gear row from the upload table and starts a full upload (null intent) directly,
     * without the handler's sync-status checks or the wait loop.
     */
    public void forciblyCheckAndSyncDb(){
        // The database is opened before the delete and closed right after, so this path does not
        // leave a connection open.
        UploadDBManager.getInstance().getWritableDatabase();
        /* Clear gear apps from upload table in order to start upload from beginning */
        UploadDBManager.getInstance().delete(UploadDB.Application.CONTENT_URI,
                "device_mode = ?",
                new String[] {Integer.toString(UploadDataConstants.DEVICE_GEAR_ID)});

        UploadDBManager.getInstance().close();
        startAsyncTask(null);
    }


    /**
     * A task still pending or running is cancelled with interruption first; that old task checks
     * isCancelled before writing, so only the new task's results reach the tables.
     */
    private void startAsyncTask(Intent intent) {
        if (mGearAppDBSyncTask != null
                && AsyncTask.Status.FINISHED != mGearAppDBSyncTask.getStatus()) {
            mGearAppDBSyncTask.cancel(true);
            mGearAppDBSyncTask = null;
        }
        try {
            mGearAppDBSyncTask = new GearAppDBSyncTask(intent);
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the serial executor.
            mGearAppDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null intent later leads to a full upload and a non-null one to a delta upload, subject to
     * the handler's checks on sync state.
     */
    public void checkAndSyncDb(Intent intent) {
        PlmLog.info(TAG, "checkAndSyncDb started for gear apps with intent = "+intent);

        Message msg = new Message();
        Bundle b = new Bundle();
        msg.what = 14;
        b.putParcelable("app_intent", intent);
        msg.obj = b;

        // Removing any pending message 14 first collapses a burst of calls into one message, and
        // the latest intent wins.
        mHandler.removeMessages(14);
        mHandler.sendMessage(msg);
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 14:
                    PlmLog.info(TAG, "PLM app sync local handler got message ");
                    // A null result means type 14 has no row in the sync table yet, which the next
                    // check treats as a first upload.
                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(14);
                    boolean syncHandlerStatus = mGearAppDBSyncTask != null
                            && AsyncTask.Status.FINISHED != mGearAppDBSyncTask.getStatus();
                    Bundle b1 = (Bundle) msg.obj;
                    Intent i = b1.getParcelable("app_intent");

                    // Example: on the very first call smd is null, so a full upload starts even if
                    // an intent was given. If a task is still running, this branch is skipped and
                    // the else path waits, because smd is null there and syncStatus is false.
                    if (!syncHandlerStatus && (smd == null || i == null)) {
                        PlmLog.debug(
                                TAG,
                                "PLM FIRST UPLOAD: Starting sync handler async task for 14");
                        count = 0;
                        startAsyncTask(null);
                    } else {

                        PlmLog.info(TAG, "PLM start delta sync for app in handler");

                        // A delta upload is allowed only when the stored status is neither
                        // NOT_SYNCED nor EXCEPTION and PLMSyncManager is not currently on action
                        // 14, so a new diff never overlaps an upload still in progress for this
                        // type.
                        boolean syncStatus = smd != null
                                && (smd.syncStatus != SyncResultData.NOT_SYNCED && smd.syncStatus != SyncResultData.EXCEPTION) && PLMSyncManager
                                .getInstance().getSyncAction() != 14;

                        if (syncStatus) {
                            PlmLog.debug(
                                    TAG,
                                    "PLM DELTA UPLOAD: Starting sync handler async task for 14");

                            if (mGearAppDBSyncTask != null
                                    && AsyncTask.Status.FINISHED != mGearAppDBSyncTask.getStatus()) {
                                mGearAppDBSyncTask.cancel(true);
                                mGearAppDBSyncTask = null;
                            }
                            count = 0;

                            PlmLog.debug(TAG, "PLM Profiling :: Delta upload started for app : "
                                    + System.currentTimeMillis());
                            startAsyncTask(i);
                        } else {
                            PlmLog.debug(TAG,
                                    " waiting in app sync handler for 10000ms");

                            // Example: with count at 10, this wait makes it 11, so the entry is
                            // forced to EXCEPTION with type DELTA_UPLOAD and count goes back to 0
                            // before the next 10-second repost.
                            count++;
                            if(count == COUNTER_LIMIT){
                                UploadDBManager.getInstance().getWritableDatabase();
                                UploadDBManager.getInstance().updateInSyncTable(14, SyncResultData.EXCEPTION, SyncData.DELTA_UPLOAD);
                                count = 0;
                            }


                            // The same intent is reposted, so once the status allows it, the delta
                            // upload uses the request that started the wait.
                            Message msg1 = new Message();
                            Bundle b2 = new Bundle();
                            msg1.what = 14;
                            b2.putParcelable("app_intent", i);
                            msg1.obj = b2;

                            mHandler.removeMessages(14);
                            mHandler.sendMessageDelayed(msg1, SYNC_DELAY);

                        }
                    }
                    break;
            }
        }
    };

    /**
     * Runs one full or delta pass on a worker thread. The inserted, deleted and updated counts it
     * gathers decide whether a sync-table entry is written and type 14 is queued.
     */
    private static class GearAppDBSyncTask extends AsyncTask<Void, String, Void> {
        private Intent mIntent;
        private int inserted = 0;
        private int deleted = 0;
        private int updated = 0;
        private long startTime;
        GearAppDBSyncTask(Intent intent) {

            mIntent=intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime=System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(Void result) {
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Renames the pool thread so log output and thread dumps show which task is running.
            Thread.currentThread().setName("GearAppDBSyncTask");
            PlmLog.info(TAG, "Gear App syncing started");
            Context context = PlmUploadService.getContext();

            // With no sync-table entry for type 14, leftover gear rows are cleared so the upload
            // below starts from an empty set.
            if (UploadDBManager.getInstance().getEntryFromSyncTable(14) < 1) {
                PlmLog.info(TAG,
                        "Gear App is not found in sync table. Hence, delete any previous stale data in table");
                /* Clear gear apps from upload table in order to start upload from beginning */
                UploadDBManager.getInstance().delete(UploadDB.Application.CONTENT_URI,
                        "device_mode = ?",
                        new String[] { Integer.toString(UploadDataConstants.DEVICE_GEAR_ID) });
            }

            // The intent only selects the mode; its contents are never read by either upload
            // method.
            if(mIntent != null){
                deltaGearAppUpload(context);
            }else{
                fullGearAppUpload(context);
            }

            // A sync entry is written only when the pass changed at least one row, with status
            // NOT_SYNCED marking pending upload work and the type recording full or delta.
            if (inserted > 0 || deleted > 0 || updated > 0) {
                SyncMasterData mSyncMasterData = new SyncMasterData();
                mSyncMasterData.syncDataType = 14;
                mSyncMasterData.syncType = mIntent == null ? SyncData.FULL_UPLOAD : SyncData.DELTA_UPLOAD;
                mSyncMasterData.syncStatus = SyncResultData.NOT_SYNCED;

                if (mIntent == null) {
                    PlmLog.info(TAG, " Gear App syncing Completed and found FULL Upload Change");
                    PlmLog.info(TAG,
                            " FULL UPLOAD :Inserting in Sync Table" + " app sync status as "
                                    + mSyncMasterData.syncStatus);
                    UploadDBManager.getInstance().insertInSyncTable(mSyncMasterData);

                } else {
                    PlmLog.info(TAG, " Gear App syncing Completed and found DELTA changes");
                    PlmLog.info(
                            TAG,
                            " gear DELTA UPLOAD : Inserting in Sync Table" + " app sync status as "
                                    + mSyncMasterData.syncStatus);
                    // A delta pass updates the existing entry when there is one and inserts it
                    // otherwise; a full pass always inserts.
                    if (UploadDBManager.getInstance().getEntryFromSyncTable(14) > 0) {

                        UploadDBManager.getInstance().updateInSyncTable(mSyncMasterData.syncDataType,
                                mSyncMasterData.syncStatus, mSyncMasterData.syncType);
                    } else {
                        UploadDBManager.getInstance().insertInSyncTable(mSyncMasterData);
                    }

                }

                PlmLog.debug(TAG, "  No. of gear apps inserted = " + inserted + ", deleted = "
                        + deleted + " and updated = " + updated);


                // Hands type 14 to PLMSyncManager's queue, which starts the upload of the rows
                // written above.
                PLMSyncManager.getInstance().addToSyncQueue(14);


            }

            // Closed on every path, including when no changes were found.
            UploadDBManager.getInstance().close();

            PlmLog.debug(TAG, "PLM Profiling ::time taken by gear app sync handler : "
                    + (System.currentTimeMillis() - startTime) + " ms");

            return null;
        }


        /**
         * Each provider row gives the app name (column 0) and the intent string (column 1), which
         * is stored as the package. Rows whose intent contains the excluded svoice-w marker are
         * skipped, and each kept row becomes one INSERT-marked value set. An exception while
         * reading is caught, so rows gathered before it are still inserted.
         */
        private void fullGearAppUpload(Context context){
            long initLocalTableInsertStartTime=System.currentTimeMillis();
            Cursor appGearCursor = null;

            String[] projection = {"app_name", "intent"};
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();

            try {
                appGearCursor = context.getContentResolver().query(
                        UploadDataConstants.GEAR_APP_TABLE_CONTENT_URI, projection,
                        null, null,
                        null);

                if(appGearCursor!=null && appGearCursor.getCount()>0) {
                    PlmLog.info(TAG, " get data from gear DB for full insert ");
                    while (appGearCursor.moveToNext()) {

                        String packageName = appGearCursor.getString(1);
                        if (packageName != null && packageName.contains("com.samsung.svoice-w")) {
                            continue;
                        }

                        String applicationName = appGearCursor.getString(0);
                        ContentValues cv = getContentValues(packageName, applicationName, UploadDB.Constants.INSERT);
                        insertList.add(cv);
                        inserted++;
                    }
                    PlmLog.info(TAG, " Gear full insert done");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (appGearCursor != null) {
                    appGearCursor.close();
                }
            }

            // A cancelled task has been replaced by a newer one, so it writes nothing.
            if (isCancelled()) {
                // Only inserted is counted on this path, so zeroing it stops doInBackground from
                // writing a sync entry or queueing type 14.
                inserted = 0;
            } else if(insertList.size()>0) {
                UploadDBManager.getInstance().bulkInsert(UploadDB.Application.CONTENT_URI, insertList);
            }

            PlmLog.info(TAG, "PLM Profiling :time taken to insert all items during  gear app full upload in local table : " +
                    (System.currentTimeMillis() - initLocalTableInsertStartTime));

        }

        /**
         * Diffs the provider's app list against local rows with device_mode 2, keyed by the
         * generated _id. New ids are inserted, ids whose name changed are updated, and local ids
         * no longer on the device are marked deleted.
         */
        private void deltaGearAppUpload(Context context){
            PlmLog.debug(TAG, "PLM DELTA UPLOAD: deltaGearAppUpload");

            Cursor appGearCursor = null;

            HashMap<String, String> appLocalMap = new HashMap<String, String>();
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
            ArrayList<String> deleteList = new ArrayList<String>();

            //Get all local gear apps.
            Cursor localGearAppsCursor = UploadDBManager.getInstance().query(UploadDB.Application.CONTENT_URI,
                    new String[] {
                            "_id",  "name" },
                    "device_mode = 2", null, null);

            try {
                // moveToFirst returns false on an empty cursor, so an empty local table leaves the
                // map empty and every device app becomes an insert.
                if (localGearAppsCursor != null && localGearAppsCursor.moveToFirst() && localGearAppsCursor.getCount() > 0) {
                    do {
                        String localGearAppId = localGearAppsCursor.getString(0);
                        String localGearAppTitle = localGearAppsCursor.getString(1);

                        appLocalMap.put(localGearAppId, localGearAppTitle);
                    } while (localGearAppsCursor.moveToNext());
                    PlmLog.debug(TAG, "PLM DELTA UPLOAD: local app map size : " + appLocalMap.size());
                }
            } finally {
                if (localGearAppsCursor != null) {
                    localGearAppsCursor.close();
                }
            }

            String[] projection = {"app_name", "intent"};
            try {
                appGearCursor = context.getContentResolver().query(
                        UploadDataConstants.GEAR_APP_TABLE_CONTENT_URI, projection,
                        null, null,
                        null);

                if(appGearCursor!=null && appGearCursor.getCount()>0) {
                    PlmLog.info(TAG, " Gear delta diff logic start");
                    while (appGearCursor.moveToNext()) {

                        String packageName = appGearCursor.getString(1);
                        if (packageName != null && packageName.contains("com.samsung.svoice-w")) {
                            continue;
                        }
                        // Built with the same rule getContentValues uses for _id; for example
                        // package x.y gives pkg_x.y_123, so device apps and local rows match by
                        // key.
                        String appGearID = getAppID(packageName, 123);
                        String applicationName = appGearCursor.getString(0);
                        if (!appLocalMap.containsKey(appGearID)) {

                            // insert into insertList.
                            ContentValues cv = getContentValues(packageName, applicationName, UploadDB.Constants.INSERT);
                            insertList.add(cv);
                            inserted++;
                        } else {
                            PlmLog.info(TAG, " gear check for update");
                            String localName = appLocalMap.get(appGearID);
                            // Null-safe, case-insensitive name check. Example: local Maps and
                            // device maps cause no update, while a null local name with a non-null
                            // device name causes one.
                            if (localName == null ? applicationName != null : !localName.equalsIgnoreCase(applicationName)) {
                                // update applicationName in updateList.
                                ContentValues cv = getContentValues(packageName, applicationName, UploadDB.Constants.UPDATE);
                                updateList.add(cv);
                                updated ++;
                            }
                            // Removing each matched id leaves only local apps absent from the
                            // device, and those become the delete list.
                            appLocalMap.remove(appGearID);
                        }
                    }

                    //for all entries left append them into deleteList.
                    if (appLocalMap.size() > 0) {
                        PlmLog.info(TAG, " gear check for delete");
                        for (String appKey : appLocalMap.keySet()) {
                            // Each id is quoted and escaped as an SQL string literal, so the
                            // comma-joined list can sit inside an IN-style clause built by
                            // updateDeletedItems.
                            deleteList.add(DatabaseUtils.sqlEscapeString(appKey));
                        }
                        deleted = deleteList.size();
                    }
                    // Checked after the diff and before any write; returning here skips all three
                    // writes and zeroes the counts, and the finally block still closes the cursor.
                    if (isCancelled()) {
                        inserted = deleted = updated = 0;
                        return;
                    }

                    if(insertList.size()>0){
                        UploadDBManager.getInstance().bulkInsert(UploadDB.Application.CONTENT_URI, insertList);
                    }

                    if(updateList.size()>0) {
                        UploadDBManager.getInstance().bulkUpdate(UploadDB.Application.CONTENT_URI, updateList);
                    }

                    if(deleteList.size()>0) {
                        // Passes flag 1, the _id column and the joined escaped ids. Rows are
                        // marked through updateDeletedItems rather than deleted directly.
                        UploadDBManager.getInstance().updateDeletedItems(1,
                                UploadDB.Application.CONTENT_URI,
                                "_id",
                                TextUtils.join(",", deleteList));
                    }
                    PlmLog.info(TAG, " Gear delta diff logic end");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (appGearCursor != null) {
                    appGearCursor.close();
                }
            }
        }

        /**
         * Builds one upload-table row: a fixed version of 123, the gear device mode, and a dirty
         * value that is the INSERT or UPDATE constant. pre_installed is 1 exactly when getCustomId
         * returns non-null, and a null id is stored as an empty custom_id.
         */
        private ContentValues getContentValues(String packageName, String applicationName, int dirty) {
            ContentValues cv = new ContentValues();
            cv.put("_id", getAppID(packageName, 123));
            cv.put("version", 123);
            cv.put("device_mode", UploadDataConstants.DEVICE_GEAR_ID);
            cv.put("package", packageName);
            cv.put("name", applicationName);
            cv.put("dirty", dirty);

            String customId = getCustomId(applicationName, packageName);

            cv.put("pre_installed", customId != null ? 1 : 0);
            if (customId == null) {
                customId = "";
            }

            cv.put("custom_id", customId);
            return cv;
        }

        /**
         * The numeric suffix is the caller's argument; both call sites pass 123, so ids stay
         * stable between full and delta passes.
         */
        private String getAppID(String packageName, int appUId) {
            return "pkg_" + packageName + "_" + appUId;
        }

        /**
         * The PLMUtils package map is checked first. Otherwise the name is lower-cased, stripped
         * of spaces and suffixed with 001, so Voice Memo becomes voicememo001. An unmapped package
         * with a null or empty name gives null.
         */
        private String getCustomId(String appName, String packageName) {
            String customID = "";
            if (PLMUtils.appPackageNameMap != null && PLMUtils.appPackageNameMap.containsKey(packageName)) {
                customID = PLMUtils.appPackageNameMap.get(packageName);
            } else if (appName != null && !appName.isEmpty()) {
                appName = appName.toLowerCase(Locale.ENGLISH).replace(" ", "").trim();
                customID = appName + "001";
            } else {
                customID = null;
            }
            return customID;

        }
    }

}
