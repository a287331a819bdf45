package com.velrinor.upload.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrinor.upload.DelayHandler;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.service.PLMSyncPolicy;
import com.velrinor.upload.synchandler.MediaSyncHandler;
import com.velrinor.upload.util.PlmLog;

public class MediaUpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "MediaScanReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

        // Ignores scanner broadcasts until a positive app-active time is stored.
        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){
            // Scan start is only logged. Syncing waits for the finished broadcast so it reads the
            // full scan result.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                PlmLog.debug(TAG, "scan started");
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                PlmLog.debug(TAG, "scan finished");
                if(PLMSyncPolicy.checkForEPolicy(context)) {
                    MediaSyncHandler.getInstance().checkAndSyncDb();

                    if(DelayHandler.isOutOfSync()){
                        DelayHandler.getInstance().triggerOutOfSync();
                    }
                }
            }
        }
	}
}
