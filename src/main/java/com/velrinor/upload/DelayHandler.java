package com.velrinor.upload;

import android.content.Context;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.synchandler.AppSyncHandler;
import com.velrinor.upload.synchandler.BookmarkSyncHandler;
import com.velrinor.upload.synchandler.CallLogSyncHandler;
import com.velrinor.upload.synchandler.ContactGroupSyncHandler;
import com.velrinor.upload.synchandler.ContactsSyncHandler;
import com.velrinor.upload.synchandler.GearAppSyncHandler;
import com.velrinor.upload.synchandler.MediaSyncHandler;
import com.velrinor.upload.synchandler.MyplaceSyncHandler;
import com.velrinor.upload.util.PlmLog;

/**
 * Acts on the record that PLMUtils.verifyPLMSync leaves when an agent reports a PLM id other than
 * the one the server last handed out: all data is then uploaded in full again.
 */
public class DelayHandler {

    private static final String TAG = "DelayHandler";
    private static DelayHandler sInstance;

    public static synchronized DelayHandler getInstance() {
        if (sInstance == null) {
            sInstance = new DelayHandler();
        }
        return sInstance;
    }

    public static boolean isOutOfSync() {
        if (PlmUploadService.getContext() == null) {
            return false;
        }
        return PLMSharedPreference.getInstance().getSharedPreference()
                .getBoolean(UploadDataConstants.KEY_PLM_ID_OUT_OF_SYNC, false);
    }

    /** Clears the out-of-sync record and uploads every data type in full. */
    public void triggerOutOfSync() {
        Context context = PlmUploadService.getContext();
        if (context == null) {
            PlmLog.info(TAG, "service is dead");
            return;
        }
        PlmLog.info(TAG, "PLM id out of sync: uploading all data in full");
        PLMSharedPreference.getInstance().getSharedPreference().edit()
                .putBoolean(UploadDataConstants.KEY_PLM_ID_OUT_OF_SYNC, false)
                .remove(UploadDataConstants.KEY_LOCAL_PLM_OUT_OF_SYNC_TYPE)
                .remove(UploadDataConstants.KEY_LOCAL_PLM_OUT_OF_SYNC_VALUE)
                .apply();

        AppSyncHandler.getInstance().forciblyCheckAndSyncDb();
        GearAppSyncHandler.getInstance().forciblyCheckAndSyncDb();
        BookmarkSyncHandler.getInstance().forciblyCheckAndSyncDb();
        MyplaceSyncHandler.getInstance().forciblyCheckAndSyncDb();

        // An empty local table makes the handler's task a full sync
        UploadDBManager db = UploadDBManager.getInstance();
        db.getWritableDatabase();
        db.deleteAllEntries(UploadDB.Contacts.CONTENT_URI);
        db.deleteAllEntries(UploadDB.ContactGroups.CONTENT_URI);
        db.deleteAllEntries(UploadDB.CallLog.CONTENT_URI);
        db.deleteAllEntries(UploadDB.Audio.CONTENT_URI);
        db.deleteAllEntries(UploadDB.AudioComposite.CONTENT_URI);
        ContactsSyncHandler.getInstance().checkAndSyncDb();
        ContactGroupSyncHandler.getInstance().checkAndSyncDb();
        CallLogSyncHandler.getInstance().checkAndSyncDb();
        MediaSyncHandler.getInstance().checkAndSyncDb();
    }
}
