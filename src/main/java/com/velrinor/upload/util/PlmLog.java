package com.velrinor.upload.util;

import android.util.Log;

import com.samsung.svoice.sync.BuildConfig;
import com.velrinor.upload.database.UploadDataConstants;

/**
 * The app's log, over android.util.Log. BuildConfig.LOG_LEVEL sets how much is written: debug
 * lines from LOG_LEVEL_4 up, info lines from LOG_LEVEL_3 up.
 */
public class PlmLog {

    private static final String PREFIX = "PLM_";

    public static void debug(String tag, String msg) {
        if (BuildConfig.LOG_LEVEL >= UploadDataConstants.LOG_LEVEL_4) {
            Log.d(PREFIX + tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (BuildConfig.LOG_LEVEL >= UploadDataConstants.LOG_LEVEL_3) {
            Log.i(PREFIX + tag, msg);
        }
    }
}
