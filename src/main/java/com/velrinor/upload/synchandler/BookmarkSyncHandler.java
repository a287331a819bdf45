/*
 * Keeps a local bookmarks table in step with the browser's bookmarks by running a background diff
 * and recording the result for a later upload. A message handler decides whether to start the diff
 * now or re-check every 15 seconds. It bases that choice on sync table entry 5 and the sync
 * manager's current action. forciblyCheckAndSyncDb skips that check and empties the local table
 * first. The background task loads both sides, sorts browser rows into insert, update and delete
 * batches, writes them back, and then marks entry 5 for a full or delta upload. All entry points
 * share one task reference and a static retry counter.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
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

/**
 * Singleton: every caller shares one instance, so one Handler, one task reference and one polling
 * loop.
 */
public class BookmarkSyncHandler {

    private static final String TAG = "BookmarksSyncHandler";
    private static BookmarkSyncHandler mBookmarkSyncHandler;
    private BookmarksDBSyncTask mBookmarksDBSyncTask;
    /**
     * Delay between polls, in milliseconds. With COUNTER_LIMIT at 11, the eleventh failed check
     * comes about 150 seconds after the first.
     */
    private static final int SYNC_DELAY = 15000;
    private static final int COUNTER_LIMIT = 11;
    /**
     * Static count of consecutive polls that could not start a sync. It is reset to zero whenever
     * a task is started or the limit is reached.
     */
    private static int count = 0;

    /**
     * The lock stops two threads from each building an instance. The first caller's thread needs a
     * Looper, because mHandler is built with the no-argument Handler constructor during
     * construction.
     */
    public static synchronized BookmarkSyncHandler getInstance() {
        if (mBookmarkSyncHandler == null) {
            mBookmarkSyncHandler = new BookmarkSyncHandler();
        }
        return mBookmarkSyncHandler;
    }

    /**
     * Cancels any unfinished task and empties the local table. The new task then finds no local
     * rows and takes the FULL_UPLOAD branch.
     */
    public void forciblyCheckAndSyncDb() {
        PlmLog.info(TAG, "forciblyCheckAndSyncDb started ");
        if (mBookmarksDBSyncTask != null
                && AsyncTask.Status.FINISHED != mBookmarksDBSyncTask.getStatus()) {
            mBookmarksDBSyncTask.cancel(true);
            mBookmarksDBSyncTask = null;
        }
        // delete entries from local table before starting sync for db
        UploadDBManager.getInstance().getWritableDatabase();
        UploadDBManager.getInstance().deleteAllEntries(UploadDB.Bookmarks.CONTENT_URI);
        UploadDBManager.getInstance().close();
        startBookmarksSync();
    }

    /**
     * A fresh task is created each time because an AsyncTask instance can run only once. The
     * thread pool executor lets it run alongside other AsyncTasks instead of waiting in the serial
     * queue.
     */
    private void startBookmarksSync() {
        try {
            mBookmarksDBSyncTask = new BookmarksDBSyncTask();
            mBookmarksDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static class BookmarksDBSyncTask extends
            AsyncTask<Void, String, Integer> {

        /**
         * Title and URL of one local row, stored in the map under its bookmark id.
         */
        static class BookMarkDetails {
            private String bookmarksTitle;
            private String bookmarksURL;

            public BookMarkDetails(String title, String URL) {
                bookmarksTitle = title;
                bookmarksURL = URL;
            }
        }

        /**
         * Set in onPreExecute and used for the total-time log at the end. The counters start at
         * zero because each run is a new task object.
         */
        long startTime;
        int inserted = 0, deleted = 0 , updated = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
        }

        /**
         * override the doInBackground method , start the sync process in the
         * background.
         */
        @Override
        protected Integer doInBackground(Void... params) {

            Thread.currentThread().setName("BookmarkAsyncTask");
            // Stays -1, and is returned as -1, if an exception occurs before either branch sets
            // it.
            int syncType = -1;
            HashMap<Long, BookMarkDetails> bookmarksLocalMap = new HashMap<Long, BookMarkDetails>();

            UploadDBManager.getInstance().getWritableDatabase();

            PlmLog.info(TAG, "Booksmarks syncing started ");

            if (UploadDBManager.getInstance().getEntryFromSyncTable(5) < 1) {
                // PLM FIRST UPLOAD: clear bookmarks table contents
                UploadDBManager.getInstance().deleteAllEntries(UploadDB.Bookmarks.CONTENT_URI);
            }

            // fetch all local bookmarks records and storing them in a memory
            // hashmap
            Cursor localBookmarksCursor = UploadDBManager.getInstance().query(
                    UploadDB.Bookmarks.CONTENT_URI,
                    new String[] { "bookmark_id",
                            "title", "url" },
                    null, null, null);

            // Duplicate bookmark ids in the local table keep only the last row read.
            if (localBookmarksCursor != null && localBookmarksCursor.moveToFirst()) {

                do {
                    long localBookmarksId = localBookmarksCursor
                            .getLong(0);
                    String localBookmarksTitle = localBookmarksCursor
                            .getString(1);
                    String localBookmarksURL = localBookmarksCursor
                            .getString(2);

                    bookmarksLocalMap.put(localBookmarksId, new BookMarkDetails(
                            localBookmarksTitle, localBookmarksURL));

                } while (localBookmarksCursor.moveToNext());

            }

            Cursor browserBookmarksCursor = null;
            long findDeltaStartTime;

            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
            ArrayList<Long> deleteList = new ArrayList<Long>();
            try {
                browserBookmarksCursor = PlmUploadService.getContext().getContentResolver()
                        .query(UploadDataConstants.BOOKMARKS_CONTENT_URI,
                                null,
                                null, // selection
                                null,
                                null // sort order
                                );

                // The branch depends on whether the local table had rows, not on the browser side.
                // An empty local table always yields FULL_UPLOAD.
                if (localBookmarksCursor != null
                        && localBookmarksCursor.getCount() > 0) {

                    // bookmarks not empty , search for delta --> compare local
                    // records against browser records, if not present, do insert, if
                    // deleted , mark as deleted

                    findDeltaStartTime = System.currentTimeMillis();

                    if (browserBookmarksCursor != null) {
                        while (browserBookmarksCursor.moveToNext()) { // for each
                            // bookmark
                            // entry

                            // get browser DB entry for bookmark id, check if id
                            // is found in local database, if not mark item as
                            // inserted operation, but if entry is found then
                            // check for modification and then apply appropriate
                            // operation.
                            long bookmarksId = browserBookmarksCursor.getLong(0);
                            // Browser columns are read by position: 0 id, 1 url, 2 title, 4 date.
                            // Null strings become "", so a null browser title compared with local
                            // "Mail" counts as a change.
                            String phoneBTitle = browserBookmarksCursor.getString(2);
                            phoneBTitle = phoneBTitle == null ? "" : phoneBTitle;
                            String phoneBURL = browserBookmarksCursor.getString(1);
                            phoneBURL = phoneBURL == null ? "" : phoneBURL;

                            // Negative browser ids are ignored: they are never inserted and never
                            // removed from the map.
                            if (!bookmarksLocalMap.containsKey(bookmarksId) && bookmarksId >= 0) {

                                // insert new item
                                ContentValues cv = new ContentValues();
                                // The row key comes from PLMUtils.encodedId with the browser id
                                // and the tag bmk. The update path below builds it the same way.
                                cv.put("_id", PLMUtils
                                        .encodedId(bookmarksId, "bmk"));
                                cv.put("dirty", UploadDB.Constants.INSERT);
                                cv.put("bookmark_id", bookmarksId);
                                cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                                // The raw cursor strings are stored here, not the normalized
                                // phoneBURL and phoneBTitle, so a null url stays null.
                                cv.put("url",
                                        browserBookmarksCursor.getString(1));
                                cv.put("title",
                                        browserBookmarksCursor.getString(2));
                                cv.put("date",
                                        browserBookmarksCursor.getLong(4));
                                insertList.add(cv);

                                inserted++;

                            } else if (bookmarksId >= 0) {

                                // check if present and needs to check if deleted
                                // remove entry from list if
                                // not deleted
                                String localBTitle = bookmarksLocalMap.get(bookmarksId).bookmarksTitle;
                                String localBURL = bookmarksLocalMap.get(bookmarksId).bookmarksURL;
                                // The comparison ignores case, and a null local field never
                                // triggers an update. For example, local "Docs" against browser
                                // "docs" is no change, while "Docs" against "Drive" is an update.
                                if ((localBTitle != null && !localBTitle.equalsIgnoreCase(phoneBTitle)) ||
                                        (localBURL != null && !localBURL.equalsIgnoreCase(phoneBURL))) {

                                    // if modified prepare content values for bulk update
                                    ContentValues cv = new ContentValues();
                                    // Unlike inserts, update rows carry no device_mode value.
                                    cv.put("_id", PLMUtils
                                            .encodedId(browserBookmarksCursor.getLong(0), "bmk"));
                                    cv.put("dirty",
                                            UploadDB.Constants.UPDATE);
                                    cv.put("bookmark_id", browserBookmarksCursor.getLong(0));
                                    cv.put("url", phoneBURL);
                                    cv.put("title", phoneBTitle);
                                    cv.put("date", browserBookmarksCursor.getLong(4));

                                    updateList.add(cv);

                                    updated++;
                                }
                                // Every matched id is removed, so the map ends up holding only
                                // local rows absent from the browser.
                                bookmarksLocalMap.remove(bookmarksId);
                            }
                        }

                        // remaining entries in the bookmarks map are no longer
                        // present in the browser, so mark them as deleted
                        if (bookmarksLocalMap.size() > 0) {
                            // add to delete list
                            deleteList.addAll(bookmarksLocalMap.keySet());

                            // deleted is the number of leftover ids. For example, three local rows
                            // with one matched gives 2.
                            deleted = deleteList.size();
                        }
                    }

                    PlmLog.info(TAG, "PLM Profiling :" +
                            "time taken to update local table for delta operation : "
                            + (System.currentTimeMillis() - findDeltaStartTime));
                    // set the operation type , selected
                    syncType = SyncData.DELTA_UPLOAD;
                } else {

                    // local bookmarks is empty or not found

                    if (browserBookmarksCursor != null) {
                        while (browserBookmarksCursor.moveToNext()) {

                            // insert new item
                            if (browserBookmarksCursor.getLong(0) >= 0) {
                                ContentValues cv = new ContentValues();
                                cv.put("_id", PLMUtils
                                        .encodedId(browserBookmarksCursor.getLong(0), "bmk"));
                                cv.put("dirty", UploadDB.Constants.INSERT);
                                cv.put("device_mode", UploadDataConstants.DEVICE_PHONE_ID);
                                cv.put("bookmark_id", browserBookmarksCursor.getLong(0));
                                cv.put("url", browserBookmarksCursor.getString(1));
                                cv.put("title", browserBookmarksCursor.getString(2));
                                cv.put("date",
                                        browserBookmarksCursor.getLong(4));
                                insertList.add(cv);
                                inserted++;
                            }
                        }
                    }
                    syncType = SyncData.FULL_UPLOAD;
                }
            } catch (Exception e) {
                // The exception is only printed. Batches gathered so far are still written in the
                // finally block.
                e.printStackTrace();
            } finally {

                if (browserBookmarksCursor != null) {
                    browserBookmarksCursor.close();
                }
                if (localBookmarksCursor != null) {
                    localBookmarksCursor.close();
                }
                // A cancelled task has been replaced by a newer one, so it writes nothing.
                if (isCancelled()) {
                    insertList.clear();
                    updateList.clear();
                    deleteList.clear();
                    inserted = deleted = updated = 0;
                }
                // Writes sit in finally, so they also run after an exception, using whatever had
                // been collected.
                if (insertList.size() > 0)
                    UploadDBManager.getInstance().bulkInsert(UploadDB.Bookmarks.CONTENT_URI, insertList);
                if (updateList.size() > 0)
                    UploadDBManager.getInstance().bulkUpdate(UploadDB.Bookmarks.CONTENT_URI, updateList);
                // Deleted ids are passed as one comma-joined string; for example, ids 12 and 40
                // become "12,40".
                if (deleteList.size() > 0)
                    UploadDBManager.getInstance().updateDeletedItems(5,
                            UploadDB.Bookmarks.CONTENT_URI,
                            "bookmark_id", TextUtils.join(",", deleteList));
            }

            PlmLog.debug(TAG, "  No. of bookmark items inserted = " + inserted + " and deleted = " + deleted + " and updated = " + updated);

            // update sync table for bookmarks,
            // and on first upload put the type in the sync queue
            if (inserted > 0 || deleted > 0 || updated > 0) {
                UploadDBManager.getInstance().updateSyncTable(syncType, 5);
                if (syncType == SyncData.FULL_UPLOAD) {
                    PLMSyncManager.getInstance().addToSyncQueue(5);
                }
            }
            // Closes the database opened at the start of doInBackground.
            UploadDBManager.getInstance().close();

            PlmLog.debug(TAG,
                    "PLM Profiling ::time taken by Bookmarks sync handler : "
                            + (System.currentTimeMillis() - startTime) + " ms");

            return syncType;
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        /**
         * called in the main thread , called after doInBackground finishes.
         */
        protected void onPostExecute(Integer res) {
            cancel(true);
        }
    }

    /**
     * Runs on the Looper of the thread that built the singleton. Only messages with what 5 are
     * handled; each one decides between starting a sync now and scheduling another poll.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean syncStatus;
            boolean syncHandlerStatus;
            switch (msg.what) {
                case 5:

                    // smd is null when there is no entry for 5. syncHandlerStatus is true while a
                    // task exists that has not finished.
                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(5);
                    syncHandlerStatus = mBookmarksDBSyncTask != null && AsyncTask.Status.FINISHED != mBookmarksDBSyncTask.getStatus();
                    // If there is no entry but a task is still running, the message falls through
                    // to the polling path, because syncStatus is false without an entry.
                    if (smd == null && !syncHandlerStatus) {
                        // --> no entry means never synced, stop and call sync bookmarks
                        // and then return
                        PlmLog.debug(TAG,
                                "PLM FIRST UPLOAD: Starting sync handler async task for "
                                        + 5);
                        count = 0;
                        startBookmarksSync();
                        break;
                    }

                    // A delta sync may start only when the entry exists, its status is neither
                    // NOT_SYNCED nor EXCEPTION, and the sync manager's current action is not 5.
                    syncStatus =
                            (smd != null && (smd.syncStatus != SyncResultData.NOT_SYNCED && smd.syncStatus != SyncResultData.EXCEPTION)
                                    && PLMSyncManager.getInstance().getSyncAction() != 5);

                    if (syncStatus) {
                        PlmLog.debug(TAG,
                                "PLM DELTA UPLOAD: Starting sync handler async task for "
                                        + 5);

                        // The replaced task sees isCancelled in its finally block and discards its
                        // batches.
                        if (mBookmarksDBSyncTask != null
                                && AsyncTask.Status.FINISHED != mBookmarksDBSyncTask.getStatus()) {
                            mBookmarksDBSyncTask.cancel(true);
                            mBookmarksDBSyncTask = null;
                        }
                        count = 0;
                        startBookmarksSync();
                        break;
                    }
                    // wait for some time
                    PlmLog.debug(TAG,
                            "waiting in sync handler for sync success for "
                                    + SYNC_DELAY + "ms");
                    // Each failed poll adds one. The eleventh reaches COUNTER_LIMIT; otherwise the
                    // message is re-sent after SYNC_DELAY.
                    count++;
                    if (count == COUNTER_LIMIT) {

                        // At the limit a task is started anyway unless the sync manager is on
                        // action 5. No running task is cancelled on this path.
                        if (PLMSyncManager.getInstance().getSyncAction() != 5) {

                            startBookmarksSync();

                            count = 0;
                            PlmLog.debug(TAG,
                                    "PLM Profiling :: Delta upload started for bookmarks : "
                                            + System.currentTimeMillis());
                            break;
                        }

                        // Otherwise the sync table entry for type 5 is updated and polling
                        // continues, counting from zero again.
                        UploadDBManager.getInstance().getWritableDatabase();
                        // Later polls then read EXCEPTION and keep failing the delta check, so
                        // only this counter path can start another task.
                        UploadDBManager.getInstance().updateInSyncTable(5, SyncResultData.EXCEPTION,
                                SyncData.DELTA_UPLOAD);
                        count = 0;
                    }
                    // send delayed message
                    Message msg1 = new Message();
                    msg1.what = 5;
                    // Dropping any pending message first keeps at most one delayed poll queued, so
                    // repeated checks do not stack timers.
                    this.removeMessages(5);
                    this.sendMessageDelayed(msg1, SYNC_DELAY);

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Public trigger: it moves the decision onto the handler's thread. removeMessages cancels a
     * waiting delayed poll so the check runs right away. count is not reset here.
     */
    public void checkAndSyncDb() {
        PlmLog.info(TAG,
                "checkAndSyncDb started for Bookmarks data");
        Message msg = new Message();
        msg.what = 5;
        mHandler.removeMessages(5);
        mHandler.sendMessage(msg);
    }
}
