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
import com.velrinor.upload.synchandler.ContactGroupSyncHandler;
import com.velrinor.upload.util.PlmLog;

public class ContactGroupDBObserver extends ContentObserver {

    private static final String TAG = "ContactGroupDBObserver";
    private static ContactGroupDBObserver mContactGroupDBObserver = null;
    private final ContactGroupHandler mHandler = new ContactGroupHandler();

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private ContactGroupDBObserver(Handler handler) {
        super(handler);
    }

    public static ContactGroupDBObserver getInstance(){
        if(mContactGroupDBObserver == null){
            mContactGroupDBObserver = new ContactGroupDBObserver(null);
        }
        return mContactGroupDBObserver;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        System.out.println("onChange"+uri+" at "+System.currentTimeMillis());
        PlmLog.info(TAG, "Inside onchange of contact groups");

        Context context = PlmUploadService.getContext();
        if (context == null) {
            PlmLog.info(TAG, "service is dead");
            return;
        }
        // No sync is scheduled until a positive app-active time is stored.
        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){

            Message msg = new Message();
            msg.what = 6;
            // Cancelling the pending message 6 before posting restarts the 10 s wait, so a burst
            // of group edits yields one sync. Example: edits at 0 s, 3 s and 8 s sync once at 18
            // s.
            mHandler.removeMessages(6);
            mHandler.sendMessageDelayed(msg, UploadDataConstants.UNIFORM_DELAY_IN_SYNC);
        }
    }

    private static class ContactGroupHandler extends Handler{
        public ContactGroupHandler() {}

        @Override
        public void handleMessage(Message msg) {
            // Context is checked again because the service may stop during the delay.
            Context context = PlmUploadService.getContext();
            if (context == null) {
                PlmLog.info(TAG, "service is dead");
                return;
            }
            switch(msg.what){
                case 6:
                    if(PLMSyncPolicy.checkForEPolicy(context)) {
                        ContactGroupSyncHandler.getInstance().checkAndSyncDb();

                        if(DelayHandler.isOutOfSync()){
                            DelayHandler.getInstance().triggerOutOfSync();
                        }
                    }
                    break;
            }
        }
    }
}
