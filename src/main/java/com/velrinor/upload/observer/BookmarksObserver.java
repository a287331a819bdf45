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
import com.velrinor.upload.synchandler.BookmarkSyncHandler;
import com.velrinor.upload.util.PlmLog;

/**
 * Content observer that turns a burst of bookmark change notifications into one sync, run 10 s
 * after the last change.
 */
public class BookmarksObserver extends ContentObserver {

    private static final String TAG = "BookmarksDBObserver";
    private static BookmarksObserver mBookmarksDBObserver = null;
    /**
     * The no-argument Handler binds to the looper of the thread that creates this observer. That
     * thread must have a Looper, or construction throws.
     */
    private final BookmarkHandler mHandler = new BookmarkHandler();

    public BookmarksObserver(Handler handler) {
        super(handler);
    }

    public static BookmarksObserver getInstance(){
        if(mBookmarksDBObserver == null){
            // With a null handler, onChange is called directly on the thread delivering the
            // notification, not on mHandler's thread.
            mBookmarksDBObserver = new BookmarksObserver(null);
        }
        return mBookmarksDBObserver;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        System.out.println("onChange"+uri+" at "+System.currentTimeMillis());
        PlmLog.info(TAG, "Inside onchange of bookmarks");

        Context context = PlmUploadService.getContext();
        if (context == null) {
            PlmLog.info(TAG, "service is dead");
            return;
        }
        if(PLMSharedPreference.getLatestAppActiveTime(context)>0){

            // Coalesce bursts of changes into one delayed sync
            Message msg = new Message();
            // The value 5 must match case 5 in handleMessage and the removeMessages call below.
            msg.what = 5;
            // Removing the pending message restarts the 10 s window. Example: changes at 0 s and 4
            // s give one sync at 14 s.
            mHandler.removeMessages(5);
            mHandler.sendMessageDelayed(msg, UploadDataConstants.UNIFORM_DELAY_IN_SYNC);
        }
    }

    private static class BookmarkHandler extends Handler{
        public BookmarkHandler() {}

        @Override
        public void handleMessage(Message msg) {
            // Context is checked again at delivery because the service can go away during the 10 s
            // delay.
            Context context = PlmUploadService.getContext();
            if (context == null) {
                PlmLog.info(TAG, "service is dead");
                return;
            }
            switch(msg.what){
                case 5:
                    if(PLMSyncPolicy.checkForEPolicy(context)) {
                        BookmarkSyncHandler.getInstance().checkAndSyncDb();

                        if(DelayHandler.isOutOfSync()){
                            DelayHandler.getInstance().triggerOutOfSync();
                        }
                    }
                    break;
            }
        }
    }
}
