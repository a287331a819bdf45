/*
 * Keeps a local table of launcher activities for the phone device mode and marks each row as an
 * insert, update or delete, so that a later upload can send the changes. Requests come in through
 * checkAndSyncDb, which posts message 1 to mHandler, or through forciblyCheckAndSyncDb, which
 * wipes the phone rows and starts a scan at once. The handler chooses between a full scan and a
 * delta. While an earlier upload is pending, it waits and re-posts itself every SYNC_DELAY ms.
 * Each scan runs in AppDBSyncTask on the thread pool, writes the table, records a type 1 entry in
 * the sync table and may queue type 1 with PLMSyncManager. The static config and engConfig are
 * built by initConfig before any label lookup and are cleared when a task finishes without being
 * cancelled.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import java.util.List;
import java.util.Locale;

/**
 * Singleton that owns the Handler and a reference to the latest AppDBSyncTask. Starting a new task
 * cancels the previous one if it has not finished. A cancelled task discards its scan if it has
 * not yet reached its isCancelled check before writing.
 */
public class AppSyncHandler {
    private static final String TAG = "AppSyncHandler";
    /**
     * Locale configurations for label lookups: config carries the device language from the PLM
     * info and engConfig an English locale. Both are static and shared by every task. initConfig
     * rebuilds them at the start of each scan and onPostExecute sets them to null.
     */
    private static Configuration config;
    private static Configuration engConfig;
    /**
     * Number of consecutive waits in the handler. It is reset to 0 whenever a task is started or
     * the limit is handled. With COUNTER_LIMIT at 11 and SYNC_DELAY at 10000, the 11th wait comes
     * ten delays, about 100000 ms, after the first one.
     */
    private static int count = 0;
    private static final int COUNTER_LIMIT = 11;

    /**
     * Delay in milliseconds before the handler re-posts message 1 while it waits.
     */
    private static final int SYNC_DELAY = 10000;
    private static AppSyncHandler mAppSyncHandler;
    private AppDBSyncTask mAppDBSyncTask;

    private AppSyncHandler() {}

    /**
     * Synchronized so that concurrent first callers share one instance. The instance's mHandler is
     * built with the no-argument Handler constructor, which binds to the Looper of the thread that
     * creates the instance. The first call must therefore come from a thread with a Looper, and
     * handleMessage runs on that thread.
     */
    public static synchronized AppSyncHandler getInstance() {
        if (mAppSyncHandler == null) {
            mAppSyncHandler = new AppSyncHandler();
        }
        return mAppSyncHandler;
    }

    /**
     * Bypasses the handler's checks. It removes every phone-mode row and then starts a task with a
     * null intent. doInBackground treats that as a full upload, so the launcher activities are
     * inserted again with the INSERT flag.
     */
    public void forciblyCheckAndSyncDb() {
        // The database is opened for writing before the delete and closed right after it. The task
        // then does its own work through the same manager and closes it again at the end of
        // doInBackground.
        UploadDBManager.getInstance().getWritableDatabase();
        UploadDBManager.getInstance().delete(UploadDB.Application.CONTENT_URI,
                "device_mode = ?",
                new String[]{Integer.toString(UploadDataConstants.DEVICE_PHONE_ID)});
        UploadDBManager.getInstance().close();
        startAsyncTask(null);
    }

    /**
     * Starts a new AppDBSyncTask for the given intent; null means a full upload. An unfinished
     * previous task is first cancelled with interruption. If it has not yet passed its isCancelled
     * check, it zeroes its counters at that check and skips its writes.
     */
    private void startAsyncTask(final Intent intent) {
        // In case if a sync session is already in progress, cancel it and start a
        // fresh one
        if (mAppDBSyncTask != null
                && (AsyncTask.Status.FINISHED != mAppDBSyncTask.getStatus())) {
            PlmLog.debug(TAG,
                    "App async task is not finished. Cancel the current task and start a fresh one");
            mAppDBSyncTask.cancel(true);
            mAppDBSyncTask = null;
        }

        try {
            mAppDBSyncTask = new AppDBSyncTask(intent);
            // The thread-pool executor lets the new task run beside a cancelled one that is still
            // finishing, rather than queueing behind it as the serial default would. AsyncTask
            // throws IllegalStateException when a task object is executed a second time; here that
            // exception is only logged.
            mAppDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for package events and diff requests. Any pending message 1 is removed before
     * the new one is sent, so a burst of calls collapses to the last intent. The intent travels in
     * a Bundle under "app_intent" and may be null. The handler treats a null intent as a
     * full-upload request when no task is active.
     */
    public void checkAndSyncDb(final Intent intent) {
        PlmLog.info(TAG, "checkAndSyncDb: post a message for DELTA SYNC");
        Message msg = new Message();
        Bundle b = new Bundle();
        msg.what = 1;
        b.putParcelable("app_intent", intent);
        msg.obj = b;

        mHandler.removeMessages(1);
        mHandler.sendMessage(msg);
    }

    /**
     * A static nested task, so it holds no reference to the singleton; it uses the outer class's
     * static config, engConfig and helpers. Whichever upload method runs fills the inserted,
     * deleted and updated counters, and doInBackground uses them to decide whether the sync table
     * is touched.
     */
    private static class AppDBSyncTask extends AsyncTask<Void, String, Void> {

        private Intent mIntent;
        private int inserted = 0;
        private int deleted = 0;
        private int updated = 0;
        private long startTime;

        AppDBSyncTask(Intent intent) {
            mIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start time for the profiling log at the end of doInBackground.
            startTime = System.currentTimeMillis();
        }


        /**
         * AsyncTask calls this only for a task that was not cancelled. A cancelled task gets
         * onCancelled instead, so it leaves config and engConfig in place.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Release configuration before async task exits
            config = null;
            engConfig = null;
            cancel(true);
        }


        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("AppAsyncTask");
            PlmLog.info(TAG, "App syncing started in async task");
            //Check if App entry is available in sync table
            //If this not available, do forcibly delete old data
            if (UploadDBManager.getInstance().getEntryFromSyncTable(1) < 1) {
                PlmLog.info(TAG, "App is NOT FOUND in sync table. Hence, delete any previous stale data in table");
                UploadDBManager.getInstance().delete(UploadDB.Application.CONTENT_URI,
                        "device_mode = ?",
                        new String[]{Integer.toString(UploadDataConstants.DEVICE_PHONE_ID)});
            }

            // A null intent selects the full upload. Any non-null intent, even one whose action
            // matches nothing, selects the delta path.
            if (mIntent != null) {
                deltaAppUpload();
            } else {
                firstAppUpload();
            }

            // Nothing is recorded when all three counters are 0, which includes a scan that was
            // cancelled and zeroed them. Otherwise the entry for type 1 gets status NOT_SYNCED,
            // with FULL_UPLOAD for a null intent and DELTA_UPLOAD otherwise. A full upload always
            // inserts a sync table entry. A delta updates the existing entry and inserts one only
            // when none is found.
            if (inserted > 0 || deleted > 0 || updated > 0) {
                SyncMasterData mSyncMasterData = new SyncMasterData();
                mSyncMasterData.syncDataType = 1;
                mSyncMasterData.syncType = mIntent == null ? SyncData.FULL_UPLOAD : SyncData.DELTA_UPLOAD;
                mSyncMasterData.syncStatus = SyncResultData.NOT_SYNCED;
                if (mIntent == null) {
                    PlmLog.info(TAG, " App syncing Completed and found FULL Upload Change");
                    PlmLog.info(TAG, " FULL UPLOAD :Inserting in Sync Table app sync status as " + mSyncMasterData.syncStatus);
                    UploadDBManager.getInstance().insertInSyncTable(mSyncMasterData);
                } else {
                    PlmLog.info(TAG, " App syncing Completed and found DELTA changes");
                    PlmLog.info(TAG, " DELTA UPLOAD : Inserting in Sync Table app sync status as " + mSyncMasterData.syncStatus);
                    if (UploadDBManager.getInstance().getEntryFromSyncTable(1) > 0) {
                        UploadDBManager.getInstance().updateInSyncTable(
                                mSyncMasterData.syncDataType,
                                mSyncMasterData.syncStatus,
                                mSyncMasterData.syncType);
                    } else {
                        PlmLog.info(TAG, "DELTA UPLOAD : Sync table entry is NOT FOUND. Hence, inserting the details in SYNC TABLE");
                        UploadDBManager.getInstance().insertInSyncTable(mSyncMasterData);
                    }
                }
                PlmLog.debug(TAG, "No. of apps inserted = " + inserted
                        + ", deleted = " + deleted + " and updated = " + updated);
                // Only a full upload or the diff action queues type 1 with PLMSyncManager here.
                // Single-package add and remove intents record a sync table entry but do not queue
                // it.
                if (mIntent == null || "com.velrinor.upload.APP_DIFF".equalsIgnoreCase(mIntent.getAction())) {
                    PLMSyncManager.getInstance().addToSyncQueue(1);
                }
            } else {
                PlmLog.debug(TAG, "Found no app to sync");
            }
            // The manager is closed whether or not anything changed.
            UploadDBManager.getInstance().close();
            PlmLog.debug(TAG, "PLM Profiling ::time taken by app sync handler : " + (System.currentTimeMillis() - startTime) + " ms");
            return null;
        }

        /**
         * With the diff action, the whole launcher list is compared with the table. For any other
         * action the package name comes from the intent data: for data "package:com.example.app",
         * the scheme-specific part is "com.example.app". Added packages go to
         * packageInstalledOrUpdated, and removed or fully removed ones go to packageRemoved. Any
         * other action with data changes nothing.
         */
        private void deltaAppUpload() {
            long updateDeltaInLocalTable = System.currentTimeMillis();
            if ("com.velrinor.upload.APP_DIFF".equalsIgnoreCase(mIntent.getAction())) {
                PlmLog.debug(TAG, "PERFORM_APP_DIFF");
                performDiffLogic();
            } else {
                PlmLog.debug(TAG, "PERFORM_APP_DIFF not required. Directly use the intent data ");
                Uri uri = mIntent.getData();
                if (uri != null) {
                    String packageName = uri.getSchemeSpecificPart();
                    if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(mIntent.getAction())) {
                        packageInstalledOrUpdated(packageName);
                    } else if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(mIntent.getAction())
                            || Intent.ACTION_PACKAGE_FULLY_REMOVED.equalsIgnoreCase(mIntent.getAction())) {
                        packageRemoved(packageName);
                    }
                } else {
                    PlmLog.debug(TAG, " no uri found in the received intent");
                }
            }
            PlmLog.debug(TAG, "PLM Profiling :time taken to update  local table for complete delta : " + (System.currentTimeMillis() - updateDeltaInLocalTable) + " ms");
        }

        /**
         * Builds a map from row _id to version for the phone-mode rows, then walks the launcher
         * activities. An id absent from the map becomes an INSERT, and a present id with a
         * different version becomes an UPDATE. Every matched id is removed from the map, and the
         * ids left over are marked deleted. For example, rows {A:3, B:5} checked against
         * activities A at version 4 and C at version 1 give one update (A), one insert (C) and one
         * delete (B).
         */
        private void performDiffLogic() {
            HashMap<String, Long> appLocalMap = new HashMap<String, Long>();
            Cursor appLocalCursor = UploadDBManager.getInstance().query(UploadDB.Application.CONTENT_URI,
                    new String[]{"_id", "version"}, "device_mode = ?",
                    new String[]{Integer.toString(UploadDataConstants.DEVICE_PHONE_ID)}, null);
            try {
                // moveToFirst returns false for an empty result, so an empty local table takes the
                // else branch and runs a full upload instead of a diff.
                if (appLocalCursor != null && (appLocalCursor.moveToFirst() && appLocalCursor.getCount() != 0)) {
                    if (appLocalCursor.getCount() > 0) {
                        do {
                            String localAppId = appLocalCursor.getString(0);
                            long localAppVer = appLocalCursor.getLong(1);
                            appLocalMap.put(localAppId, localAppVer);
                        } while (appLocalCursor.moveToNext());
                    }
                    PlmLog.debug(TAG, "Local table is not empty. appLocalMap size : " + appLocalMap.size());
                    ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
                    ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
                    ArrayList<String> deleteList = new ArrayList<String>();
                    Context context = PlmUploadService.getContext();
                    PackageManager pm = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
                    // The package-name map is static in PLMUtils and is built only once, on first
                    // need.
                    if (PLMUtils.appPackageNameMap == null) {
                        PLMUtils.makeAppPackageNameMap(context);
                    }
                    // initConfig must run before getLocalizedAppTitle, which applies config and
                    // engConfig to each package's resources.
                    initConfig();
                    for (ResolveInfo info : apps) {
                        ActivityInfo ai = info.activityInfo;
                        if (ai != null) {
                            try {
                                // Activities whose class name contains the excluded platform
                                // prefix are never inserted or updated. If a row for one exists,
                                // its id stays in the map and is marked deleted.
                                if (!ai.name.contains("com.samsung.voiceserviceplatform")) {
                                    // If the package disappears between the query and this lookup,
                                    // NameNotFoundException skips the activity. Its id, if stored,
                                    // stays in the map and is marked deleted.
                                    int version = pm.getPackageInfo(ai.packageName, 0).versionCode;
                                    String appName = getLocalizedAppTitle(info, pm);
                                    if (appName == null) {
                                        ApplicationInfo appInf = pm.getApplicationInfo(ai.packageName, 0);
                                        if (appInf != null) {
                                            appName = (String) appInf.loadLabel(pm);
                                        } else {
                                            appName = ai.name;
                                        }
                                    }
                                    // preInstalled is 1 for packages flagged as system apps and 0
                                    // otherwise; only system apps get a custom id.
                                    int preInstalled = ((ai.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? 1 : 0;
                                    String customID = "";
                                    if (preInstalled == 1) {
                                        if (PLMUtils.appPackageNameMap != null && PLMUtils.appPackageNameMap.containsKey(ai.name)) {
                                            customID = PLMUtils.appPackageNameMap.get(ai.name);
                                        } else {
                                            // A system app that is not in the package-name map
                                            // gets its lower-cased label with spaces removed plus
                                            // "001"; for example, "My Notes" becomes "mynotes001".
                                            // Other apps keep an empty custom id.
                                            customID = appName.toLowerCase(Locale.ENGLISH).replace(" ", "").trim() + "001";
                                        }
                                    }
                                    // The voice-note package always gets this fixed custom id and
                                    // counts as pre-installed, whatever its system flag says.
                                    if (ai.packageName.contains("com.sec.android.app.voicenote")) {
                                        customID = "voicerecorder001";
                                        preInstalled = 1;
                                    }
                                    try {
                                        // Ids are per activity, so a package with two launcher
                                        // activities yields two rows.
                                        String appId = getAppID(ai.name, ai.packageName);
                                        if (!appLocalMap.containsKey(appId)) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("_id", appId);
                                            cv.put("version", version);
                                            cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                                            cv.put("package", ai.packageName);
                                            cv.put("name", appName);
                                            cv.put("pre_installed", preInstalled);
                                            cv.put("custom_id", customID);
                                            cv.put("dirty", UploadDB.Constants.INSERT);
                                            insertList.add(cv);
                                            inserted += 1;
                                        } else {
                                            // The stored Long is unboxed and compared with the int
                                            // version code. Only a version change produces an
                                            // update, so a new label with the same version is not
                                            // written. The update row carries no device_mode.
                                            if (appLocalMap.get(appId) != version) {
                                                ContentValues cv = new ContentValues();
                                                cv.put("_id", appId);
                                                cv.put("version", version);
                                                cv.put("package", ai.packageName);
                                                cv.put("name", appName);
                                                cv.put("pre_installed", preInstalled);
                                                cv.put("custom_id", customID);
                                                cv.put("dirty", UploadDB.Constants.UPDATE);
                                                updateList.add(cv);
                                                updated += 1;
                                            }
                                            // Removing each matched id leaves in the map only the
                                            // rows that have no matching activity.
                                            appLocalMap.remove(appId);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (appLocalMap.size() > 0) {
                        for (String appKey : appLocalMap.keySet()) {
                            // Each leftover id is wrapped in single quotes, so TextUtils.join
                            // gives a list such as 'pkg_a_x','pkg_b_y' for updateDeletedItems.
                            // deleted becomes the number of such ids.
                            deleteList.add("'" + appKey + "'");
                        }
                        deleted = deleteList.size();
                    }
                    PlmLog.debug(TAG, "No. of apps inserted = " + inserted + " updated = " + updated + " & deleted = " + deleted);
                    // A cancelled task has been replaced by a newer one, so it writes nothing.
                    if (isCancelled()) {
                        inserted = deleted = updated = 0;
                        return;
                    }
                    // Writes happen only after the whole scan, in three batches: inserts, then
                    // updates, then the deleted ids under type 1.
                    if (inserted > 0) {
                        UploadDBManager.getInstance().bulkInsert(UploadDB.Application.CONTENT_URI, insertList);
                    }
                    if (updated > 0) {
                        UploadDBManager.getInstance().bulkUpdate(UploadDB.Application.CONTENT_URI, updateList);
                    }

                    if (deleted > 0) {
                        UploadDBManager.getInstance().updateDeletedItems(1,
                                UploadDB.Application.CONTENT_URI, "_id", TextUtils.join(",", deleteList));
                    }
                    insertList.clear();
                    deleteList.clear();
                    updateList.clear();
                } else {
                    PlmLog.debug(TAG, "Local table is empty. Hence, perform full sync");
                    firstAppUpload();
                }
            } finally {
                if (appLocalCursor != null) {
                    appLocalCursor.close();
                }
            }
        }

        /**
         * Rows are matched by package name, so every activity row of the package is affected. Rows
         * are removed outright when three conditions hold: the sync entry has status NOT_SYNCED or
         * EXCEPTION, its type is FULL_UPLOAD, and PLMSyncManager's mSyncState is not 1. Otherwise
         * the rows are flagged DELETE. With no sync table entry, nothing happens.
         */
        private void packageRemoved(String packageName) {
            PlmLog.debug(TAG, "packageRemoved");
            long logTime = System.currentTimeMillis();
            // If app was not sent to server i.e. first time upload is still in progress
            // then simply delete the entry from local
            SyncMasterData smd = UploadDBManager.getInstance()
                    .getSyncTableEntry(1);
            if (smd != null) {
                if ((smd.syncStatus == SyncResultData.NOT_SYNCED
                        || smd.syncStatus == SyncResultData.EXCEPTION)
                        && smd.syncType == SyncData.FULL_UPLOAD
                        && PLMSyncManager.getInstance().mSyncState != 1) {
                    PlmLog.debug(TAG, "App yet to be synced to server, but " + packageName
                            + " to be removed. Delete if from local table");
                    UploadDBManager.getInstance().delete(UploadDB.Application.CONTENT_URI,
                            "package = ?", new String[]{packageName});
                } else {
                    PlmLog.debug(TAG, "App has been removed with package = " + packageName);
                    ContentValues cv = new ContentValues();
                    cv.put("dirty", UploadDB.Constants.DELETE);
                    // deleted grows by 1 per call, not by the number of rows that changed.
                    if (UploadDBManager.getInstance().update(UploadDB.Application.CONTENT_URI,
                            cv, "package = ?",
                            new String[]{packageName}) > 0) {
                        deleted += 1;
                    } else {
                        PlmLog.debug(TAG, "Could not update the rows for = " + packageName);
                    }
                }
            }
            PlmLog.debug(TAG, "PLM Profiling :time taken to update delete item in local table : " + (System.currentTimeMillis() - logTime) + " ms");
        }

        /**
         * Handles an install or replace of one package. A package with no launch intent is handled
         * as a removal. Otherwise, the activities matching its launch intent are read. Each
         * becomes an INSERT, or an UPDATE when the intent extras contain EXTRA_REPLACING; with no
         * extras, nothing is written. Rows use the package name taken from the intent data.
         */
        private void packageInstalledOrUpdated(String packageName) {
            long logTime = System.currentTimeMillis();
            Context context = PlmUploadService.getContext();
            PackageManager pm = context.getPackageManager();
            PlmLog.debug(TAG, "packageInstalledOrUpdated");
            try {
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    PlmLog.debug(TAG, " There is NO qualified launcher intent for the package : " + packageName);
                    PlmLog.debug(TAG, " Or App may be disabled : " + packageName);
                    packageRemoved(packageName);
                } else {
                    List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
                    ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
                    ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
                    // Needed before the label lookups in the loop below.
                    initConfig();
                    for (ResolveInfo appInfo : apps) {
                        ActivityInfo ai = appInfo.activityInfo;
                        if (ai != null) {
                            // A NameNotFoundException here or in getApplicationInfo ends the whole
                            // method through the outer catch, so no row for this package is
                            // written.
                            int version = pm.getPackageInfo(ai.packageName, 0).versionCode;
                            String appName = getLocalizedAppTitle(appInfo, pm);
                            if (appName == null) {
                                ApplicationInfo appInf = pm.getApplicationInfo(ai.packageName, 0);
                                if (appInf != null) {
                                    appName = (String) appInf.loadLabel(pm);
                                } else {
                                    appName = ai.name;
                                }
                            }
                            int preInstalled = ((ai.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? 1 : 0;
                            String customID = "";
                            if (preInstalled == 1) {
                                // The package-name map is built here only when a system app needs
                                // it.
                                if (PLMUtils.appPackageNameMap == null) {
                                    PLMUtils.makeAppPackageNameMap(context);
                                }
                                if (PLMUtils.appPackageNameMap != null && PLMUtils.appPackageNameMap.containsKey(ai.name)) {
                                    customID = PLMUtils.appPackageNameMap.get(ai.name);
                                } else {
                                    customID = appName.toLowerCase(Locale.ENGLISH).replace(" ", "").trim() + "001";
                                }
                            }
                            if (ai.packageName.contains("com.sec.android.app.voicenote")) {
                                customID = "voicerecorder001";
                                preInstalled = 1;
                            }
                            Bundle bundle = mIntent.getExtras();
                            if (bundle != null) {
                                // EXTRA_REPLACING is present when the broadcast is for an update
                                // of an already installed package, so its rows are updated instead
                                // of inserted. The update omits device_mode and custom_id, so the
                                // stored values for those stay unchanged.
                                if (!bundle.containsKey(Intent.EXTRA_REPLACING)) {
                                    PlmLog.debug(TAG, "new application installed with package = "
                                            + packageName);
                                    ContentValues cv = new ContentValues();
                                    cv.put("_id", getAppID(ai.name, packageName));
                                    cv.put("version", version);
                                    cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                                    cv.put("package", packageName);
                                    cv.put("name", appName);
                                    cv.put("pre_installed", preInstalled);
                                    cv.put("custom_id", customID);
                                    cv.put("dirty", UploadDB.Constants.INSERT);
                                    insertList.add(cv);
                                    inserted += 1;
                                } else {
                                    PlmLog.debug(TAG, "application has been replaced, package name of which is "
                                            + packageName);
                                    ContentValues cv = new ContentValues();
                                    cv.put("_id", getAppID(ai.name, packageName));
                                    cv.put("version", version);
                                    cv.put("package", packageName);
                                    cv.put("name", appName);
                                    cv.put("pre_installed", preInstalled);
                                    cv.put("dirty", UploadDB.Constants.UPDATE);
                                    updateList.add(cv);
                                    updated += 1;
                                }
                            } else {
                                PlmLog.debug(TAG, "Bundle is null !!");
                            }
                        }
                    }
                    // A cancelled task writes no rows and zeroes its insert and update counts.
                    if (isCancelled()) {
                        inserted = updated = 0;
                        return;
                    }
                    if (insertList.size() > 0) {
                        UploadDBManager.getInstance().bulkInsert(UploadDB.Application.CONTENT_URI, insertList);
                    }
                    if (updateList.size() > 0) {
                        UploadDBManager.getInstance().bulkUpdate(UploadDB.Application.CONTENT_URI, updateList);
                    }

                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            PlmLog.debug(TAG, "PLM Profiling :time taken to update modified item in local table : " + (System.currentTimeMillis() - logTime) + " ms");
        }

        /**
         * Queues every launcher activity as an INSERT without comparing against the local table.
         * It is reached with a null intent, or from the diff when no phone rows exist.
         */
        private void firstAppUpload() {
            PlmLog.debug(TAG, "firstAppUpload");
            long logTime = System.currentTimeMillis();
            Context context = PlmUploadService.getContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            if (PLMUtils.appPackageNameMap == null) {
                PLMUtils.makeAppPackageNameMap(context);
            }
            initConfig();
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            for (ResolveInfo info : apps) {
                ActivityInfo ai = info.activityInfo;
                if (ai != null) {
                    try {
                        if (!ai.name.contains("com.samsung.voiceserviceplatform")) {
                            int version = pm.getPackageInfo(ai.packageName, 0).versionCode;
                            String appName = getLocalizedAppTitle(info, pm);
                            int preinstalled = ((ai.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? 1 : 0;
                            if (appName == null) {
                                ApplicationInfo appInf = pm.getApplicationInfo(ai.packageName, 0);
                                if (appInf != null) {
                                    appName = (String) appInf.loadLabel(pm);
                                } else {
                                    appName = ai.name;
                                }
                            }
                            //skip if app name is null or empty
                            if (appName != null && !appName.isEmpty()) {
                                String customID = "";
                                if (preinstalled == 1) {
                                    if (PLMUtils.appPackageNameMap != null && PLMUtils.appPackageNameMap.containsKey(ai.name)) {
                                        customID = PLMUtils.appPackageNameMap.get(ai.name);
                                    } else {
                                        customID = appName.toLowerCase(Locale.ENGLISH).replace(" ", "").trim() + "001";
                                    }
                                }
                                if (ai.packageName.contains("com.sec.android.app.voicenote")) {
                                    customID = "voicerecorder001";
                                    preinstalled = 1;
                                }
                                ContentValues cv = new ContentValues();
                                cv.put("_id", getAppID(ai.name, ai.packageName));
                                cv.put("version", version);
                                cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                                cv.put("package", ai.packageName);
                                cv.put("name", appName);
                                cv.put("pre_installed", preinstalled);
                                cv.put("custom_id", customID);
                                cv.put("dirty", UploadDB.Constants.INSERT);
                                insertList.add(cv);
                                inserted += 1;
                            } else {
                                PlmLog.debug(TAG, "app name for " + ai.packageName + " is found to be null or empty");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A cancelled task stores nothing and zeroes inserted, so doInBackground records no
            // sync entry.
            if (isCancelled()) {
                inserted = 0;
            } else if (insertList.size() > 0) {
                UploadDBManager.getInstance().bulkInsert(UploadDB.Application.CONTENT_URI, insertList);
            }
            PlmLog.info(TAG, "PLM Profiling :time taken to insert all items during full upload in local table : " + (System.currentTimeMillis() - logTime));
        }

        /**
         * For example, ("com.a.Main", "com.a") gives "pkg_com.a.Main_com.a".
         */
        private String getAppID(String activityName, String packageName) {
            return "pkg_" + activityName + "_" + packageName;
        }

        /**
         * Runs on the main thread in place of onPostExecute once cancel has been called.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Handles message 1. If no task is running and there is either no sync table entry or no
     * intent, it runs a full upload. Otherwise it starts a delta when a sync table entry exists
     * with a status other than 0 and 3 and the sync manager's action is not 1. If neither
     * applies, it re-posts itself every SYNC_DELAY ms and counts the waits.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PlmLog.info(TAG, "PLM app sync local handler got message " );
                    Intent intent;

                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(1);

                    // True while the latest task exists and has not finished, whether it is
                    // pending or running.
                    boolean syncHandlerStatus = (mAppDBSyncTask != null && (AsyncTask.Status.FINISHED != mAppDBSyncTask.getStatus()));

                    // obj holds the Bundle built by checkAndSyncDb or by the re-post below, and
                    // "app_intent" may hold null.
                    Bundle b = (Bundle) msg.obj;
                    intent = b.getParcelable("app_intent");

                    // A full upload starts here only when no task is active. When a task is
                    // active, even a null intent goes to the else branch. If syncStatus then
                    // holds, startAsyncTask(null) there still runs a full upload.
                    if (!syncHandlerStatus && (smd == null || intent == null)) {
                        PlmLog.debug(TAG, "PLM FIRST UPLOAD: Starting sync handler async task for 1");
                        count = 0;
                        startAsyncTask(null);
                    } else {
                        PlmLog.info(TAG, "PLM DELTA UPLOAD: start delta sync for app in handler");
                        // A missing sync table entry always makes syncStatus false, so the handler
                        // waits.
                        boolean syncStatus = (smd != null && ((smd.syncStatus != SyncResultData.NOT_SYNCED
                                && smd.syncStatus != SyncResultData.EXCEPTION))
                                && (PLMSyncManager.getInstance().getSyncAction() != 1));
                        if (syncStatus) {
                            PlmLog.debug(TAG, "PLM DELTA UPLOAD: Starting sync handler async task for 1");

                            //If a sync session is already in progress, cancel it and start a
                            // fresh one
                            if (mAppDBSyncTask != null
                                    && (AsyncTask.Status.FINISHED != mAppDBSyncTask.getStatus())) {
                                // Cancelled here as well as inside startAsyncTask. Once the
                                // reference is null, startAsyncTask starts a fresh task without a
                                // second cancel.
                                mAppDBSyncTask.cancel(true);
                                mAppDBSyncTask = null;
                            }
                            count = 0;
                            PlmLog.debug(TAG, "PLM Profiling :: Delta upload started for app : " + System.currentTimeMillis());
                            startAsyncTask(intent);
                        } else {
                            PlmLog.debug(TAG, " waiting in app sync handler for " + SYNC_DELAY + "ms");
                            // Each wait adds 1. On the 11th consecutive wait, a sync action other
                            // than 1 starts the task anyway, while action 1 stores EXCEPTION with
                            // DELTA_UPLOAD for type 1. Both outcomes reset count to 0.
                            count++;
                            if (count == COUNTER_LIMIT) {
                                if (PLMSyncManager.getInstance().getSyncAction() != 1) {
                                    startAsyncTask(intent);
                                    count = 0;
                                    PlmLog.debug(TAG, "PLM Profiling :: Delta upload started for apps : " + System.currentTimeMillis());
                                } else {
                                    PlmLog.debug(TAG, " Handler is looping for " + COUNTER_LIMIT * SYNC_DELAY + "ms. Hence, update the status of App to EXCEPTION and stop the sync for now");
                                    UploadDBManager.getInstance().getWritableDatabase();
                                    // Storing EXCEPTION makes the syncStatus check above false for
                                    // as long as that status remains.
                                    UploadDBManager.getInstance().updateInSyncTable(1, SyncResultData.EXCEPTION, SyncData.DELTA_UPLOAD);
                                    count = 0;
                                }
                            }
                            // The same intent is re-posted after SYNC_DELAY in every waiting
                            // outcome, including right after the 11th wait has started a task. Any
                            // older pending message 1 is dropped first, so only one wait stays
                            // queued.
                            Message msg1 = new Message();
                            Bundle b1 = new Bundle();
                            msg1.what = 1;
                            b1.putParcelable("app_intent", intent);
                            msg1.obj = b1;

                            mHandler.removeMessages(1);
                            mHandler.sendMessageDelayed(msg1, SYNC_DELAY);
                        }
                    }
            }
        }
    };

    /**
     * Resolves a display label for one launcher activity. The source is the activity's own
     * resource id or plain label, else the application's, else the activity class name. It can
     * return null when a resource id was the only source and reading it threw; callers then fall
     * back to the application label.
     */
    private static String getLocalizedAppTitle(ResolveInfo info, PackageManager pm) {
        // Initialize App name Id and App name string
        int appNameId = info.activityInfo.labelRes;
        String appNameString = (String) info.activityInfo.nonLocalizedLabel;

        // Fall back to the application label, then to the activity class name,
        // when the activity itself declares no label
        if (appNameId == 0 && appNameString == null) {
            appNameId = info.activityInfo.applicationInfo.labelRes;
            appNameString = (String) info.activityInfo.applicationInfo.nonLocalizedLabel;

            if (appNameId == 0 && appNameString == null) {
                appNameString = info.activityInfo.name;
            }
        }

        String appNameEng = null;
        try {
            // engConfig is applied to the package's Resources before loadLabel, and that label is
            // kept in appNameEng as the fallback.
            Resources res = pm.getResourcesForApplication(info.activityInfo.applicationInfo.packageName);
            res.updateConfiguration(engConfig, null);
            CharSequence label = info.loadLabel(pm);
            if (label != null) {
                appNameEng = label.toString();
            }

            // When a resource id exists, config is applied to the same Resources and the string is
            // read in the device language, replacing any plain label.
            if (appNameId != 0) {
                res.updateConfiguration(config, null);
                appNameString = res.getString(appNameId);
            }

            // A plain or resolved label wins; appNameEng is used only when appNameString is still
            // null.
            if (appNameString != null) {
                return appNameString;
            } else if (appNameEng != null) {
                return appNameEng;
            }

        } catch (NullPointerException | PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return appNameString;
    }

    /**
     * Reads the device language tag from the PLM info and builds both configurations. The six
     * listed tags map to fixed locales on every API level, and zh-SG shares simplified Chinese
     * with zh-CN. Other tags are handled differently by API level: up to API 18 the whole tag is
     * used as the language, and from API 19 it is split. engConfig is plain English up to API 18
     * and US English above it.
     */
    private static void initConfig() {
        String deviceLocale = PlmUploadService.getPLMInfo().getLanguage();
        config = new Configuration();
        engConfig = new Configuration();
        if (Build.VERSION.SDK_INT <= 18) {
            // Chinese and some regional languages are mapped to explicit locales
            if (deviceLocale.equalsIgnoreCase("zh-CN") || deviceLocale.equalsIgnoreCase("zh-SG")) {
                config.setLocale(Locale.SIMPLIFIED_CHINESE);
            } else if (deviceLocale.equalsIgnoreCase("zh-TW")) {
                config.setLocale(Locale.TAIWAN);
            } else if (deviceLocale.equalsIgnoreCase("zh-HK")) {
                config.setLocale(new Locale("zh", "HK"));
            } else if (deviceLocale.equalsIgnoreCase("es-US")) {
                config.setLocale(new Locale("es", "US"));
            } else if (deviceLocale.equalsIgnoreCase("pt-BR")) {
                config.setLocale(new Locale("pt", "BR"));
            } else {
                // The whole tag, such as "de-DE", becomes the language argument, with no country.
                config.setLocale(new Locale(deviceLocale));
            }
            engConfig.setLocale(Locale.ENGLISH);
        } else {
            // Chinese and some regional languages are mapped to explicit locales
            if (deviceLocale.equalsIgnoreCase("zh-CN") || deviceLocale.equalsIgnoreCase("zh-SG")) {
                config.setLocale(Locale.SIMPLIFIED_CHINESE);
            } else if (deviceLocale.equalsIgnoreCase("zh-TW")) {
                config.setLocale(Locale.TAIWAN);
            } else if (deviceLocale.equalsIgnoreCase("zh-HK")) {
                config.setLocale(new Locale("zh", "HK"));
            } else if (deviceLocale.equalsIgnoreCase("es-US")) {
                config.setLocale(new Locale("es", "US"));
            } else if (deviceLocale.equalsIgnoreCase("pt-BR")) {
                config.setLocale(new Locale("pt", "BR"));
            } else {
                // Above API 18, the tag is split at "-" into language and country, for example
                // "de-DE" becomes Locale("de", "DE") and a language-only "de-" Locale("de", "").
                String[] locale = deviceLocale.split("-", 2);
                config.setLocale(new Locale(locale[0], locale[1]));
            }
            engConfig.setLocale(Locale.US);
        }
        // Both configurations copy the app's current font scale, so resources updated with them
        // keep it.
        float fontScale = PlmUploadService.getContext().getResources().getConfiguration().fontScale;
        config.fontScale = fontScale;
        engConfig.fontScale = fontScale;
    }
}
