/*
 * Builds the call_logs rows from two system providers: every phone number in the contacts is
 * normalized and mapped to its contact, each call in the call log whose normalized number is in
 * that map adds one to that contact's count, and the counted contacts are ranked. A task first
 * loads the local rows into callLogLocalMap (readLocal), then compare walks the ranking and queues
 * contacts without a local row for insert and rows whose count or rank changed for update. It then
 * queues every contact left in the map for delete. getInstance keeps one handler, and newSyncTask
 * gives it a fresh task for each run.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Keeps the call_logs table (type 11) in step with the system's call log: one row per contact
 * that was called, with how often it was called (its calls' numbers matched to the contacts'
 * numbers) and its rank by that count.
 */
public class CallLogSyncHandler extends LocalTableSyncHandler {

    private static final String TAG = "CallLogSyncHandler";
    private static CallLogSyncHandler mCallLogSyncHandler;

    private CallLogSyncHandler() {
        super(TAG, 11, "CallLog");
    }

    public static synchronized CallLogSyncHandler getInstance() {
        if (mCallLogSyncHandler == null) {
            mCallLogSyncHandler = new CallLogSyncHandler();
        }
        return mCallLogSyncHandler;
    }

    @Override
    SyncTask newSyncTask() {
        // A new task each run, so callLogLocalMap starts empty instead of holding rows from an
        // earlier run.
        return new CallLogDBSyncTask();
    }

    private class CallLogDBSyncTask extends SyncTask {

        // contact_id -> {call_frequency, call_frequency_rank} of every local row
        private final HashMap<Long, int[]> callLogLocalMap = new HashMap<Long, int[]>();

        CallLogDBSyncTask() {
            // deleteList is filled with contact_id values, which matches the key column passed
            // here.
            super(UploadDB.CallLog.CONTENT_URI, UploadDB.CallLog.CONTACT_ID);
        }

        @Override
        boolean readLocal() {
            // The no-argument getInstance returns null until UploadDBManager.getInstance(Context)
            // has been called once, so that call must come before this task runs.
            Cursor localCallLogCursor = UploadDBManager.getInstance().query(
                    UploadDB.CallLog.CONTENT_URI,
                    new String[] { UploadDB.CallLog.CONTACT_ID, UploadDB.CallLog.CALL_FREQUENCY,
                            UploadDB.CallLog.CALL_FREQUENCY_RANK },
                    null, null, null);
            if (localCallLogCursor == null) {
                return false;
            }
            // True only when the table already has rows; an empty table, as on a first run or
            // after a schema upgrade dropped it, gives false.
            boolean isDelta = localCallLogCursor.getCount() > 0;
            while (localCallLogCursor.moveToNext()) {
                callLogLocalMap.put(localCallLogCursor.getLong(0),
                        new int[] { localCallLogCursor.getInt(1), localCallLogCursor.getInt(2) });
            }
            localCallLogCursor.close();
            return isDelta;
        }

        @Override
        void compare() {
            Cursor phonesCursor = null;
            Cursor callsCursor = null;
            try {
                // number -> contact_id of every phone number of the contacts
                HashMap<String, Long> numberMap = new HashMap<String, Long>();
                phonesCursor = PlmUploadService.getContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.NUMBER },
                        null, null, null);
                while (phonesCursor != null && phonesCursor.moveToNext()) {
                    // Normalizing removes formatting such as spaces, dashes and brackets, so a
                    // number stored as (555) 010-1234 and a call logged as 5550101234 meet on the
                    // same key. If two contacts share a number, the one read last owns it.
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
                    // Calls whose number belongs to no contact, such as unknown callers, count for
                    // nobody.
                    Long contactId = numberMap.get(PhoneNumberUtils.normalizeNumber(callsCursor.getString(0)));
                    if (contactId != null) {
                        Integer calls = frequencyMap.get(contactId);
                        frequencyMap.put(contactId, calls == null ? 1 : calls + 1);
                    }
                }

                // rank 1 is the most called contact; equal counts go by contact_id
                ArrayList<Long> ranked = new ArrayList<Long>(frequencyMap.keySet());
                // Ordered by calls descending, then by contact_id ascending, so equal counts rank
                // the same way on every run. For counts 7→3, 2→5 and 4→3 the order is 2, 4, 7 with
                // ranks 1, 2 and 3.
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
                    // Removing the entry means that after the loop the map holds only contacts
                    // that were not ranked this time.
                    int[] local = callLogLocalMap.remove(contactId);
                    if (local == null) {
                        // insert new item
                        ContentValues cv = new ContentValues();
                        cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "clg"));
                        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.INSERT);
                        // device_mode is set only on insert; the update row below leaves it as
                        // stored.
                        cv.put(UploadDB.CommonColumns.DEVICE_MODE, 1);
                        cv.put(UploadDB.CallLog.CONTACT_ID, contactId);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY, frequency);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY_RANK, rank);
                        insertList.add(cv);
                        inserted++;
                    } else if (local[0] != frequency || local[1] != rank) {
                        ContentValues cv = new ContentValues();
                        // Carries the same encoded _id as the insert row, since _id is the primary
                        // key of the table.
                        cv.put(UploadDB.CommonColumns.ID, PLMUtils.encodedId(contactId, "clg"));
                        cv.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.UPDATE);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY, frequency);
                        cv.put(UploadDB.CallLog.CALL_FREQUENCY_RANK, rank);
                        updateList.add(cv);
                        updated++;
                    }
                }
                // remaining local contacts are no longer called (or no longer on the phone)
                deleteList.addAll(callLogLocalMap.keySet());
                deleted = deleteList.size();
            } finally {
                // Both cursors are closed in finally, even when a query or a read throws partway.
                if (phonesCursor != null) {
                    phonesCursor.close();
                }
                if (callsCursor != null) {
                    callsCursor.close();
                }
            }
        }
    }
}
