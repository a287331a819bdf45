package com.velrinor.upload.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.DelayHandler;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.service.PLMSyncPolicy;
import com.velrinor.upload.synchandler.CallLogSyncHandler;
import com.velrinor.upload.synchandler.ContactsSyncHandler;
import com.velrinor.upload.util.PlmLog;

public class ContactDBObserver extends ContentObserver {

    private static final String TAG = "ContactDBObserver";
    private static ContactDBObserver mContactDBObserver = null;
    /**
     * Bound to the looper of the constructing thread, which must have one.
     */
    private final ContactHandler mHandler = new ContactHandler();

    public ContactDBObserver(Handler handler) {
        super(handler);
    }

    public static ContactDBObserver getInstance() {
        if(mContactDBObserver == null){
            // A null handler means onChange runs on the notifying thread.
            mContactDBObserver = new ContactDBObserver(null);
        }
        return mContactDBObserver;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {

        System.out.println( " onChange"+uri);

        PlmLog.info(TAG, " Inside onchange of contact");

        Context context = PlmUploadService.getContext();
        if (context == null) {
            PlmLog.info(TAG, "service is dead");
            return;
        }
        // No sync is scheduled until a positive app-active time is stored.
        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){

            Message msg = new Message();
            msg.what = 3;
            // Drops any pending sync and starts a fresh 10 s delay, so a burst of contact changes
            // leads to one sync. Example: changes at 0 s and 6 s sync once at 16 s.
            mHandler.removeMessages(3);
            mHandler.sendMessageDelayed(msg, UploadDataConstants.UNIFORM_DELAY_IN_SYNC);
        }
    }

    private static class ContactHandler extends Handler{
        public ContactHandler() {}

        @Override
        public void handleMessage(Message msg) {
            // The service may have stopped during the delay, so context is checked again here.
            Context context = PlmUploadService.getContext();
            if (context == null) {
                PlmLog.info(TAG, "service is dead");
                return;
            }
            switch(msg.what){
                case 3:
                    if(PLMSyncPolicy.checkForEPolicy(context)) {
                        ContactsSyncHandler.getInstance().checkAndSyncDb();
                        // One contact notification drives both syncs, contacts first, then call
                        // log. The out-of-sync check follows both.
                        CallLogSyncHandler.getInstance().checkAndSyncDb();

                        if(DelayHandler.isOutOfSync()){
                            DelayHandler.getInstance().triggerOutOfSync();
                        }
                    }
                    break;
            }
        }
    }
}
