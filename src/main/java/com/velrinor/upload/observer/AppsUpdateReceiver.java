package com.velrinor.upload.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrinor.upload.DelayHandler;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.service.PLMSyncPolicy;
import com.velrinor.upload.synchandler.AppSyncHandler;
import com.velrinor.upload.util.PlmLog;

/**
 * Observe apps behavior
 *
 */
public class AppsUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "AppsUpdateReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        PlmLog.info(TAG, "PLM DEBUG : Inside onReceive of AppsMonitor");

        // Acts only once a positive app-active time is stored. Otherwise the broadcast is dropped
        // without syncing.
        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){
            if(PLMSyncPolicy.checkForEPolicy(context)) {
                AppSyncHandler.getInstance().checkAndSyncDb(intent);

                // The out-of-sync check runs after the sync attempt, so it sees the state that
                // attempt left.
                if(DelayHandler.isOutOfSync()){
                    DelayHandler.getInstance().triggerOutOfSync();
                }
            }
        }
    }
}
