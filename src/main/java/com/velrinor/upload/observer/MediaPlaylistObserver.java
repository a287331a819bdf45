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
import com.velrinor.upload.synchandler.MediaSyncHandler;
import com.velrinor.upload.util.PlmLog;

public class MediaPlaylistObserver extends ContentObserver {

    private static final String TAG = "MediaPlaylistObserver";
    private static MediaPlaylistObserver mPlaylistObserver = null;
    /**
     * Static, so it is created at class initialization on the first thread that touches this
     * class. That thread must have a Looper.
     */
    private static Handler mHandler = new MediaHandler();

    private MediaPlaylistObserver(Handler handler){
        super(handler);
    }

    public static MediaPlaylistObserver getInstance(){
        if(mPlaylistObserver == null){
            // Unlike the other observers, this one is given mHandler, so onChange itself is also
            // delivered on mHandler's thread.
            mPlaylistObserver = new MediaPlaylistObserver(mHandler);
        }
        return mPlaylistObserver;
    }
    @Override
    public void onChange(boolean selfChange,final Uri uri) {

        super.onChange(selfChange, uri);

        PlmLog.debug(TAG, "inside on change of "+uri);
        
        Context context = PlmUploadService.getContext();
        if (context == null) {
            PlmLog.info(TAG, "service is dead");
            return;
        }

        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){
            Message msg = new Message();
            msg.what = 2;
            // Restarts the 10 s window so a burst of playlist changes gives one sync. Example:
            // changes at 0 s and 5 s sync once at 15 s.
            mHandler.removeMessages(2);
            mHandler.sendMessageDelayed(msg, UploadDataConstants.UNIFORM_DELAY_IN_SYNC);
        }
    }

    private static class MediaHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // The service may have stopped during the delay, so context is checked again.
            Context context = PlmUploadService.getContext();
            if (context == null) {
                PlmLog.info(TAG, "service is dead");
                return;
            }
            PlmLog.debug(TAG, "message received = "+msg.what);
            switch(msg.what){
                case 2:
                    if(PLMSyncPolicy.checkForEPolicy(context)){
                        MediaSyncHandler.getInstance().checkAndSyncDb();

                        if(DelayHandler.isOutOfSync()){
                            DelayHandler.getInstance().triggerOutOfSync();
                        }
                    }
                    break;
            }
        }
    }
}
