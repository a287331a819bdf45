package com.velrinor.upload.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.DelayHandler;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.service.PLMSyncPolicy;
import com.velrinor.upload.synchandler.GearAppSyncHandler;
import com.velrinor.upload.util.PlmLog;

public class GearAppDBObserver extends ContentObserver {

    private static final String TAG = "GearAppDBObserver";
    private static GearAppDBObserver mGearAppDBObserver = null;
    private final GearAppHandler mHandler = new GearAppHandler();

    public GearAppDBObserver(Handler handler) {
        super(handler);
    }

    /**
     * Created with a null handler, so onChange runs on the notifying thread. mHandler uses the
     * creating thread's looper, which must exist.
     */
    public static GearAppDBObserver getInstance(){
        if(mGearAppDBObserver == null){
            mGearAppDBObserver = new GearAppDBObserver(null);
        }
        return mGearAppDBObserver;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        System.out.println( "onChange"+uri+" at "+System.currentTimeMillis());
        PlmLog.info(TAG, "Inside onchange of Gear DB ");

        Context context = PlmUploadService.getContext();
        if (context == null) {
            PlmLog.info(TAG, "service is dead");
            return;
        }
        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){
            Message msg = new Message();
            // The value 14 must match case 14 below and the removeMessages call.
            msg.what = 14;
            // Restarts the 10 s window, so a burst of Gear table changes leads to one sync.
            // Example: changes at 0 s and 9 s sync once at 19 s.
            mHandler.removeMessages(14);
            mHandler.sendMessageDelayed(msg, UploadDataConstants.UNIFORM_DELAY_IN_SYNC);
        }
    }

    private static class GearAppHandler extends Handler{
        public GearAppHandler() {}

        @Override
        public void handleMessage(Message msg) {
            // Context is checked again because the service may stop during the delay.
            Context context = PlmUploadService.getContext();
            if (context == null) {
                PlmLog.info(TAG, "service is dead");
                return;
            }
            switch(msg.what){
                case 14:
                    if(PLMSyncPolicy.checkForEPolicy(context)) {
                        // No broadcast intent exists on this path, so a new Intent carrying only
                        // the GEAR_APP_SYNC action, with no extras, is passed.
                        GearAppSyncHandler.getInstance().checkAndSyncDb(new Intent().setAction(UploadDataConstants.GEAR_APP_SYNC));

                        if(DelayHandler.isOutOfSync()){
                            DelayHandler.getInstance().triggerOutOfSync();
                        }
                    }
                    break;
            }
        }
    }
}
