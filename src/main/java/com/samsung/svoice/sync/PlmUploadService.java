package com.samsung.svoice.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.service.PLMSyncPolicy;
import com.velrinor.upload.synchandler.AppSyncHandler;
import com.velrinor.upload.synchandler.BookmarkSyncHandler;
import com.velrinor.upload.synchandler.CallLogSyncHandler;
import com.velrinor.upload.synchandler.ContactGroupSyncHandler;
import com.velrinor.upload.synchandler.ContactsSyncHandler;
import com.velrinor.upload.synchandler.GearAppSyncHandler;
import com.velrinor.upload.synchandler.MediaSyncHandler;
import com.velrinor.upload.synchandler.MyplaceSyncHandler;
import com.velrinor.upload.util.MediaBrowserUtil;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.Locale;

/**
 * The app's start: opens the store, registers the observers and handles the start intents
 * (app active, trigger sync, place sync and the wake-up word).
 */
public class PlmUploadService extends Service {

    private static final String TAG = "PlmUploadService";

    /** Data types that PLM_TRIGGER_SYNC uploads when their sync table entry is not SUCCESS. */
    private static final int[] SYNC_TYPES = {1, 14, 3, 6, 11, 2, 5, 4, 12};

    private static Context sContext;
    private static final PLMInfo sPLMInfo = new PLMInfo();

    public static Context getContext() {
        return sContext;
    }

    public static PLMInfo getPLMInfo() {
        return sPLMInfo;
    }

    public static class PLMInfo {
        /** The device's language as "ll-CC", e.g. "en-US". */
        public String getLanguage() {
            Locale locale = Locale.getDefault();
            return locale.getLanguage() + "-" + locale.getCountry();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PlmLog.info(TAG, "service created");
        sContext = this;
        UploadDBManager.getInstance(this).getWritableDatabase();
        PLMSyncManager.reRegisterObservers(this);
        if (MediaBrowserUtil.isChineseMusicPackage(this)) {
            MediaBrowserUtil.enableMediaService(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // The server named by the start intent is used by all later uploads
        SharedPreferences.Editor editor = PLMSharedPreference.getInstance().getSharedPreference().edit();
        if (intent.hasExtra(UploadDataConstants.TRIGGER_IP)) {
            editor.putString(UploadDataConstants.TRIGGER_IP, intent.getStringExtra(UploadDataConstants.TRIGGER_IP));
        }
        if (intent.hasExtra(UploadDataConstants.TRIGGER_PORT)) {
            editor.putInt(UploadDataConstants.TRIGGER_PORT,
                    intent.getIntExtra(UploadDataConstants.TRIGGER_PORT, UploadDataConstants.PORT));
        }
        editor.apply();

        String action = intent.getAction();
        PlmLog.info(TAG, "onStartCommand action = " + action);
        if (UploadDataConstants.PLM_APP_ACTIVE.equals(action)) {
            PLMSharedPreference.setLatestAppActiveTime(this, System.currentTimeMillis());
            if (PLMSyncPolicy.checkForEPolicy(this)) {
                AppSyncHandler.getInstance().checkAndSyncDb(null);
                GearAppSyncHandler.getInstance().checkAndSyncDb(null);
                ContactsSyncHandler.getInstance().checkAndSyncDb();
                ContactGroupSyncHandler.getInstance().checkAndSyncDb();
                CallLogSyncHandler.getInstance().checkAndSyncDb();
                MediaSyncHandler.getInstance().checkAndSyncDb();
                BookmarkSyncHandler.getInstance().checkAndSyncDb();
                MyplaceSyncHandler.getInstance().checkAndSyncDb();
            }
        } else if (UploadDataConstants.PLM_TRIGGER_SYNC.equals(action)) {
            if (PLMSyncPolicy.checkForEPolicy(this)) {
                triggerSync();
            }
        } else if (UploadDataConstants.INTENT_ACTION_MYPLACE_SYNC.equals(action)) {
            if (PLMSyncPolicy.checkForEPolicy(this)) {
                MyplaceSyncHandler.getInstance().checkAndSyncDb();
            }
        } else if (UploadDataConstants.PLM_MY_VOICE_WAKE_UP.equals(action)) {
            PLMSharedPreference.setWakeUpWUW(this, intent.getStringExtra(UploadDataConstants.WAKE_UP));
            PLMSharedPreference.setWakeUpStatus(this, false);
            if (PLMSyncPolicy.checkForEPolicy(this)) {
                PLMSyncManager.getInstance().addToSyncQueue(12);
            }
        }
        return START_NOT_STICKY;
    }

    /** Queues each data type whose sync table entry is not SUCCESS, and the sync file. */
    private void triggerSync() {
        for (int type : SYNC_TYPES) {
            SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(type);
            if (smd != null && smd.syncStatus != SyncResultData.SUCCESS) {
                PLMSyncManager.getInstance().addToSyncQueue(type);
            }
        }
        if (PLMUtils.isSyncFileExists()) {
            PLMSyncManager.getInstance().addToSyncQueue(50);
        }
    }

    @Override
    public void onDestroy() {
        PlmLog.info(TAG, "service destroyed");
        sContext = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
