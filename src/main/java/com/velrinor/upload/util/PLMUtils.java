/*
 * Static helpers used across the upload code. They map device mode ids to names, turn numeric ids
 * into fixed-width prefixed document ids, and fill a lookup of app custom ids from two resource
 * arrays. They also reshape the place provider's rows into a cursor with a derived method column,
 * print the sync master table as text, and check a PLM id against the stored one. The helpers
 * share no state except appPackageNameMap, which makeAppPackageNameMap must fill before it is
 * read, and the same preferences file that PLMDeviceInfo uses.
 */
package com.velrinor.upload.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.samsung.svoice.sync.PlmUploadService;
import com.samsung.svoice.sync.R;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;

import java.io.File;
import java.util.HashMap;

/**
 * Helpers shared by the composers, the sync handlers and PLMProvider.
 */
public class PLMUtils {

    private static final String TAG = "PLMUtils";
    /**
     * The same preferences file that PLMDeviceInfo keeps its device uuid in.
     */
    private static final String PREF_NAME = "plm_preferences";
    private static final String KEY_PLM_ID = "plm_id";

    /** Launcher activity name of a pre-installed app to the custom id sent for it. */
    public static HashMap<String, String> appPackageNameMap;

    public static String getDeviceType(int deviceModeId) {
        switch (deviceModeId) {
            case UploadDataConstants.DEVICE_PHONE_ID:
                return UploadDataConstants.DEVICE_PHONE;
            case UploadDataConstants.DEVICE_GEAR_ID:
                return UploadDataConstants.DEVICE_GEAR;
            case UploadDataConstants.DEVICE_CAR_ID:
                return UploadDataConstants.DEVICE_CAR;
            case UploadDataConstants.DEVICE_IOT_ID:
                return UploadDataConstants.DEVICE_IOT;
            default:
                // An unknown mode id gives null, so callers have to handle a missing device type.
                return null;
        }
    }

    /** The 16-character document id of id, e.g. "aud000000000000G" for 16 and "aud". */
    public static String encodedId(long id, String prefix) {
        // 16 is the width of the whole id, prefix included; Base62 pads the rest.
        return Base62.encodeWithPadding(id, 16, prefix);
    }

    public static boolean isSyncFileExists() {
        return new File(UploadDataConstants.SYNC_FILE_NAME).exists();
    }

    /** Fills appPackageNameMap from appPackageNameArr and appCustomIdArr, matched by position. */
    public static void makeAppPackageNameMap(Context context) {
        String[] names = context.getResources().getStringArray(R.array.appPackageNameArr);
        String[] ids = context.getResources().getStringArray(R.array.appCustomIdArr);
        HashMap<String, String> map = new HashMap<String, String>();
        // Pairing stops at the shorter array, so extra names or ids are ignored, and for a
        // duplicate name the last id wins.
        for (int i = 0; i < names.length && i < ids.length; i++) {
            map.put(names[i], ids[i]);
        }
        // The field is replaced rather than cleared, so each call rebuilds the whole map.
        appPackageNameMap = map;
    }

    public static Cursor getHomeAddressCursor() {
        // Query columns by index: 0 id, 1 name, 2 Bluetooth device, 3 Wi-Fi AP, 4 latitude, 5
        // longitude, 6 method type, 7 time stamp.
        Cursor places = PlmUploadService.getContext().getContentResolver().query(
                UploadDataConstants.MYPLACE_CONTENT_URI_K,
                new String[] { UploadDataConstants.PROFILE_KEY_ID_K,
                        UploadDataConstants.PROFILE_NAME_K,
                        UploadDataConstants.BT_DEVICE_NAME_K,
                        UploadDataConstants.WIFI_AP_NAME_K,
                        UploadDataConstants.GPS_LATITUDE_K,
                        UploadDataConstants.GPS_LONGITUDE_K,
                        UploadDataConstants.METHOD_TYPE_K,
                        UploadDataConstants.TIMESTAMP_K },
                null, null, null);
        // The query gives null when the provider cannot be reached, and the caller gets null as
        // well.
        if (places == null) {
            return null;
        }
        // Columns in the order MyplaceSyncHandler reads them: 0 place id, 1 name, 2 method text,
        // 3 "true" when the place has a method, 4 method type, 5 time stamp.
        MatrixCursor homeAddress = new MatrixCursor(new String[] {
                UploadDataConstants.PROFILE_KEY_ID_K, UploadDataConstants.PROFILE_NAME_K,
                "method", "has_method", UploadDataConstants.METHOD_TYPE_K,
                UploadDataConstants.TIMESTAMP_K });
        try {
            while (places.moveToNext()) {
                String method = null;
                // Bluetooth comes before Wi-Fi and Wi-Fi before maps, and maps needs both
                // coordinates. For example, a place with a Wi-Fi name and coordinates gets the
                // Wi-Fi method.
                if (!TextUtils.isEmpty(places.getString(2))) {
                    method = UploadDataConstants.MYPLACE_METHOD_BLUETOOTH;
                } else if (!TextUtils.isEmpty(places.getString(3))) {
                    method = UploadDataConstants.MYPLACE_METHOD_WIFI;
                } else if (!places.isNull(4) && !places.isNull(5)) {
                    method = UploadDataConstants.MYPLACE_METHOD_MAPS;
                }
                // has_method holds the text "true" or "false" rather than a number.
                homeAddress.addRow(new Object[] { places.getString(0), places.getString(1),
                        method, String.valueOf(method != null), places.getInt(6),
                        places.getLong(7) });
            }
        } finally {
            places.close();
        }
        return homeAddress;
    }

    /** The sync master table as text, one line per data type: its date, sync type and status. */
    public static String makePLMSyncTableString(Context context) {
        StringBuilder sb = new StringBuilder();
        // Rows are sorted by data_type, and the database is opened writable even though it is only
        // read.
        Cursor cursor = UploadDBManager.getInstance(context).getWritableDatabase().query("sync_master",
                new String[] { "data_type", "sync_date", "sync_type", "sync_status" },
                null, null, null, null, "data_type");
        try {
            while (cursor.moveToNext()) {
                // Each line looks like "type=2 date=... syncType=1 status=SUCCESS".
                sb.append("type=").append(cursor.getInt(0))
                        .append(" date=").append(cursor.getString(1))
                        .append(" syncType=").append(cursor.getInt(2))
                        .append(" status=").append(statusName(cursor.getInt(3)))
                        .append("\n");
            }
        } finally {
            cursor.close();
        }
        return sb.toString();
    }

    private static String statusName(int status) {
        switch (status) {
            case SyncResultData.NOT_SYNCED:
                return "NOT_SYNCED";
            case SyncResultData.UPLOADED:
                return "UPLOADED";
            case SyncResultData.SUCCESS:
                return "SUCCESS";
            case SyncResultData.EXCEPTION:
                return "EXCEPTION";
            default:
                // A status with no name is printed as its number.
                return Integer.toString(status);
        }
    }

    /**
     * Compares the PLM id that the agent holds with the one the server last handed out. When they
     * differ, the mismatch is recorded and true is returned.
     */
    public static boolean verifyPLMSync(String plmId, String agent, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // No PLM id is stored yet, so the value is null, equals fails, and a mismatch is recorded.
        String serverPlmId = sp.getString(KEY_PLM_ID, null);
        if (plmId.equals(serverPlmId)) {
            return false;
        }
        PlmLog.info(TAG, "PLM id of " + agent + " is out of sync");
        // The three keys are written together in one edit, and apply saves them in the background.
        sp.edit().putBoolean(UploadDataConstants.KEY_PLM_ID_OUT_OF_SYNC, true)
                .putString(UploadDataConstants.KEY_LOCAL_PLM_OUT_OF_SYNC_TYPE, agent)
                .putString(UploadDataConstants.KEY_LOCAL_PLM_OUT_OF_SYNC_VALUE, plmId)
                .apply();
        return true;
    }
}
