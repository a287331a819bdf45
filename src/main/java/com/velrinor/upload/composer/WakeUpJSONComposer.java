package com.velrinor.upload.composer;

import android.content.Context;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDataConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one upload document holding the stored wake-up word, with the revision the server gave
 * it last time (kept under WAKE_UP_REV_ID).
 */
class WakeUpJSONComposer extends JSONComposer implements IJSONComposer {

    private static final String TYPE_WAKE_UP = "wake up word";
    private static final String WAKE_UP_WORD_STR = "wake_up_word";
    /** The one wake-up document keeps this id, so each upload replaces the previous word. */
    private static final String WAKE_UP_DOC_ID = "wake_up_word";
    private ArrayList<String> wakeUpJSONList = null;

    WakeUpJSONComposer() {
        wakeUpJSONList = new ArrayList<String>();
    }

    @Override
    public SyncData makeJSON() throws JSONException {
        Context context = PlmUploadService.getContext();
        String word = PLMSharedPreference.getWakeUpWUW(context);
        SyncData data = new SyncData();
        data.syncDataType = 12;
        // Nothing is sent when no word is stored or the sync was stopped.
        if (word == null || word.isEmpty() || PLMSyncManager.getInstance().mSyncState == 0) {
            data.modified = data.deleted = data.created = -1;
            data.jsonList = null;
            return data;
        }
        String revId = PLMSharedPreference.getInstance().getSharedPreference()
                .getString(UploadDataConstants.WAKE_UP_REV_ID, null);

        JSONObject metaData = new JSONObject();
        metaData.put(WAKE_UP_WORD_STR, word);

        JSONObject wakeUpObject = new JSONObject();
        wakeUpObject.put(VERSION_STR, VER_STR_VALUE);
        wakeUpObject.put(ID_STR, WAKE_UP_DOC_ID);
        wakeUpObject.put(TYPE_STR, TYPE_WAKE_UP);
        wakeUpObject.put(DOC_NUMBER_STR, 1);
        wakeUpObject.put(TIME_STAMP_STR, System.currentTimeMillis());
        wakeUpObject.put(TIME_STAMP_GMT_STR, timestampGMT);
        wakeUpObject.put(DEVICE_STR, UploadDataConstants.DEVICE_PHONE);
        wakeUpObject.put(META_DATA_STR, metaData);
        // The first upload has no revision yet; later ones update the same document.
        if (revId != null && !revId.isEmpty()) {
            wakeUpObject.put(REV_STR, revId);
            data.created = 0;
            data.modified = 1;
        } else {
            data.created = 1;
            data.modified = 0;
        }
        data.deleted = 0;

        JSONObject obj = new JSONObject();
        obj.accumulate(DOC_STR, new JSONArray().put(wakeUpObject));
        wakeUpJSONList.add(obj.toString());
        data.jsonList = wakeUpJSONList;
        data.syncType = SyncData.FULL_UPLOAD;
        return data;
    }
}
