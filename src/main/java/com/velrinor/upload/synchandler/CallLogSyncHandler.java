package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Keeps the call_logs table (type 11) in step with the system's call log: one row per contact
 * that was called, with how often it was called (its calls' numbers matched to the contacts'
 * numbers) and its rank by that count.
 */
public class CallLogSyncHandler {

    private static final String TAG = "CallLogSyncHandler";
    private static CallLogSyncHandler mCallLogSyncHandler;
    private CallLogDBSyncTask mCallLogDBSyncTask;
    private static final int SYNC_DELAY = 15000;
    private static final int COUNTER_LIMIT = 11;
    private static int count = 0;

    public static synchronized CallLogSyncHandler getInstance() {
        if (mCallLogSyncHandler == null) {
            mCallLogSyncHandler = new CallLogSyncHandler();
        }
        return mCallLogSyncHandler;
    }

    private void startCallLogSync() {
        try {
            mCallLogDBSyncTask = new CallLogDBSyncTask();
            mCallLogDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static class CallLogDBSyncTask extends AsyncTask<Void, String, Integer> {

        int inserted = 0, deleted = 0, updated = 0;

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName("CallLogAsyncTask");
            int syncType = -1;
            // contact_id -> {call_frequency, call_frequency_rank} of every local row
            HashMap<Long, int[]> callLogLocalMap = new HashMap<Long, int[]>();

            UploadDBManager.getInstance().getWritableDatabase();
            PlmLog.info(TAG, "Call log syncing started ");

            if (UploadDBManager.getInstance().getEntryFromSyncTable(11) < 1) {
                // PLM FIRST UPLOAD: clear call log table contents
                UploadDBManager.getInstance().deleteAllEntries(UploadDB.CallLog.CONTENT_URI);
            }

            Cursor localCallLogCursor = UploadDBManager.getInstance().query(
                    UploadDB.CallLog.CONTENT_URI,
                    new String[] { UploadDB.CallLog.CONTACT_ID, UploadDB.CallLog.CALL_FREQUENCY,
                            UploadDB.CallLog.CALL_FREQUENCY_RANK },
                    null, null, null);
            if (localCallLogCursor != null && localCallLogCursor.moveToFirst()) {
                do {
                    callLogLocalMap.put(localCallLogCursor.getLong(0),
                            new int[] { localCallLogCursor.getInt(1), localCallLogCursor.getInt(2) });
                } while (localCallLogCursor.moveToNext());
            }
            boolean isDelta = localCallLogCursor != null && localCallLogCursor.getCount() > 0;

            Cursor phonesCursor = null;
            Cursor callsCursor = null;
            ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
            ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();
            ArrayList<Long> deleteList = new ArrayList<Long>();
            try {
                // number -> contact_id of every phone number of the contacts
                HashMap<String, Long> numberMap = new HashMap<String, Long>();
                phonesCursor = PlmUploadService.getContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER },
                        null, null, null);
                while (phonesCursor != null && phonesCursor.moveToNext()) {
                    String number = PhoneNumberUtils.normalizeNumber(phonesCursor.getString(1));
                    numberMap.put(number, phonesCursor.getLong(0));
                }

                // contact_id -> number of calls with any of its numbers
                final HashMap<Long, Integer> frequencyMap = new HashMap<Long, Integer>();
                callsCursor = PlmUploadService.getContext().getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        new String[] { CallLog.Calls.NUMBER },
                        null, null, null);
                while (callsCursor != null && callsCursor.moveToNext()) {
                    Long contactId = numberMap.get(PhoneNumberUtils.normalizeNumber(callsCursor.getString(0)));
                    if (contactId != null) {
                        Integer calls = frequencyMap.get(contactId);
                        frequencyMap.put(contactId, calls == null ? 1 : calls + 1);
                    }
                }

                // rank 1 is the most called contact; equal counts go by contact_id
                ArrayList<Long> ranked = new ArrayList<Long>(frequencyMap.keySet());
                Collections.sort(ranked, new Comparator<Long>() {
                    @Override
                    public int compare(Long a, Long b) {
                        int byCalls = frequencyMap.get(b).compareTo(frequencyMap.get(a));
                        return byCalls != 0 ? byCalls : a.compareTo(b);
                    }
                });

                for (int i = 0; i < ranked.size(); i++) {
                    long contactId = ranked.get(i);
                    int frequency = frequencyMap.get(contactId);
                    int rank = i + 1;
                    int[] local = callLogLocalMap.remove(contactId);
                    if (local == null) {
                        // insert new item
                        ContentValues cv = new ContentValues();
                        cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "clg"));
                        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.INSERT);
                        cv.put(UploadDB.CommonColumns.DEVICE_MODE, 1);
                        cv.put(UploadDB.CallLog.CONTACT_ID, contactId);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY, frequency);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY_RANK, rank);
                        insertList.add(cv);
                        inserted++;
                    } else if (local[0] != frequency || local[1] != rank) {
                        ContentValues cv = new ContentValues();
                        cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "clg"));
                        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.UPDATE);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY, frequency);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY_RANK, rank);
                        updateList.add(cv);
                        updated++;
                    }
                }
                // remaining local contacts are no longer called (or no longer on the phone)
                if (callLogLocalMap.size() > 0) {
                    deleteList.addAll(callLogLocalMap.keySet());
                    deleted = deleteList.size();
                }
                syncType = isDelta ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (phonesCursor != null) {
                    phonesCursor.close();
                }
                if (callsCursor != null) {
                    callsCursor.close();
                }
                if (localCallLogCursor != null) {
                    localCallLogCursor.close();
                }
                if (insertList.size() > 0)
                    UploadDBManager.getInstance().bulkInsert(UploadDB.CallLog.CONTENT_URI, insertList);
                if (updateList.size() > 0)
                    UploadDBManager.getInstance().bulkUpdate(UploadDB.CallLog.CONTENT_URI, updateList);
                if (deleteList.size() > 0)
                    UploadDBManager.getInstance().updateDeletedItems(11,
                            UploadDB.CallLog.CONTENT_URI,
                            UploadDB.CallLog.CONTACT_ID, TextUtils.join(",", deleteList));
            }

            PlmLog.debug(TAG, "  No. of call log items inserted = " + inserted + " and deleted = " + deleted
                    + " and updated = " + updated);

            // update sync table for call log, and on first upload put the type in the sync queue
            if (inserted > 0 || deleted > 0 || updated > 0) {
                UploadDBManager.getInstance().updateSyncTable(syncType, 11);
                if (syncType == 0) {
                    PLMSyncManager.getInstance().addToSyncQueue(11);
                }
            }
            UploadDBManager.getInstance().close();
            return syncType;
        }

        @Override
        protected void onPostExecute(Integer res) {
            cancel(true);
        }
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(11);
                    boolean syncHandlerStatus = mCallLogDBSyncTask != null
                            && AsyncTask.Status.FINISHED != mCallLogDBSyncTask.getStatus();
                    if (smd == null && !syncHandlerStatus) {
                        PlmLog.debug(TAG, "PLM FIRST UPLOAD: Starting sync handler async task for 11");
                        count = 0;
                        startCallLogSync();
                        break;
                    }

                    if (smd != null && PLMSyncManager.getInstance().getSyncAction() != 11) {
                        PlmLog.debug(TAG, "PLM DELTA UPLOAD: Starting sync handler async task for 11");
                        if (syncHandlerStatus) {
                            mCallLogDBSyncTask.cancel(true);
                            mCallLogDBSyncTask = null;
                        }
                        count = 0;
                        startCallLogSync();
                        break;
                    }
                    PlmLog.debug(TAG, "waiting in sync handler for sync success for " + SYNC_DELAY + "ms");
                    count++;
                    if (count == COUNTER_LIMIT) {
                        if (PLMSyncManager.getInstance().getSyncAction() != 11) {
                            startCallLogSync();
                            count = 0;
                            break;
                        }
                        UploadDBManager.getInstance().getWritableDatabase();
                        UploadDBManager.getInstance().updateInSyncTable(11, 3, 1);
                    }
                    Message msg1 = new Message();
                    msg1.what = 11;
                    this.removeMessages(11);
                    this.sendMessageDelayed(msg1, SYNC_DELAY);
                    break;
                default:
                    break;
            }
        }
    };

    public void checkAndSyncDb() {
        PlmLog.info(TAG, "checkAndSyncDb started for CallLog data");
        Message msg = new Message();
        msg.what = 11;
        mHandler.removeMessages(11);
        mHandler.sendMessage(msg);
    }
}
