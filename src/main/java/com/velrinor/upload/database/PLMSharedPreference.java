/*
 * Reads and writes the app's settings as key/value pairs in one private SharedPreferences file:
 * terms acceptance and version, the GPS terms, third-party provision, a stored state per
 * permission, the hybrid mode and its epoch time, the wake-up word and its sync status, and the
 * last app-active time. Each static getter opens the file through the Context it is given and
 * returns a fixed default when the key is absent. Each setter writes its key, or both hybrid keys
 * at once, with apply(). The singleton instance holds no state and only serves
 * getSharedPreference, which uses the upload service's context instead of a caller's.
 */
package com.velrinor.upload.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.svoice.sync.PlmUploadService;

/**
 * The app's stored settings, over its SharedPreferences "plm_preferences".
 */
public class PLMSharedPreference {

    /**
     * These strings are the names the values are stored under on the device, so changing any of
     * them leaves the earlier values unread and the getters fall back to their defaults.
     */
    private static final String PREF_NAME = "plm_preferences";
    private static final String KEY_TOS_ACCEPTED = "tos_accepted";
    private static final String KEY_GPS_TOS_ACCEPTED = "gps_tos_accepted";
    private static final String KEY_TOS_VERSION = "tos_version";
    private static final String KEY_LAST_TOS_QUERY_TIME = "tos_accepted_time";
    private static final String KEY_THIRD_PARTY_PROVISION = "third_party_provision";
    private static final String KEY_PERMISSION_PREFIX = "permission_";
    private static final String KEY_HYBRID_MODE = "hybrid_mode";
    private static final String KEY_HYBRID_EPOCH_TIME = "hybrid_epoc_time";
    private static final String KEY_LATEST_APP_ACTIVE_TIME = "latest_app_active_time";

    private static PLMSharedPreference sInstance;

    /**
     * Created on first call; synchronized so two threads cannot each create an instance.
     */
    public static synchronized PLMSharedPreference getInstance() {
        if (sInstance == null) {
            sInstance = new PLMSharedPreference();
        }
        return sInstance;
    }

    /** The prefs of the running service's context. */
    public SharedPreferences getSharedPreference() {
        // Needs the upload service's context to be set by the time this is called; the file opened
        // is the same one the static methods use.
        return prefs(PlmUploadService.getContext());
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file to this app, and Android caches the object per file name, so
        // opening it on every get or set does not reread the file each time.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getTOSAccepted(Context context) {
        return prefs(context).getBoolean(KEY_TOS_ACCEPTED, false);
    }

    public static void setTOSAccepted(boolean accepted, Context context) {
        // apply() changes the in-memory values at once, so a following get sees the new value,
        // while the disk write happens in the background and reports no failure.
        prefs(context).edit().putBoolean(KEY_TOS_ACCEPTED, accepted).apply();
    }

    public static boolean getGPSTOSAccepted(Context context) {
        return prefs(context).getBoolean(KEY_GPS_TOS_ACCEPTED, false);
    }

    public static void setGPSTOSAccepted(boolean accepted, Context context) {
        prefs(context).edit().putBoolean(KEY_GPS_TOS_ACCEPTED, accepted).apply();
    }

    public static String getTOSVersion(Context context) {
        // An empty string stands for no version stored yet.
        return prefs(context).getString(KEY_TOS_VERSION, "");
    }

    public static void setTOSVersion(String version, Context context) {
        prefs(context).edit().putString(KEY_TOS_VERSION, version).apply();
    }

    public static Long getLastTOSQueryTime(Context context) {
        // 0 when no query time has ever been stored.
        return prefs(context).getLong(KEY_LAST_TOS_QUERY_TIME, 0L);
    }

    public static void setLastTOSQueryTime(Long time, Context context) {
        // putLong unboxes time, so a null time throws a NullPointerException here.
        prefs(context).edit().putLong(KEY_LAST_TOS_QUERY_TIME, time).apply();
    }

    public static boolean getThirdPartyProvision(Context context) {
        return prefs(context).getBoolean(KEY_THIRD_PARTY_PROVISION, false);
    }

    public static void setThirdPartyProvision(boolean accepted, Context context) {
        prefs(context).edit().putBoolean(KEY_THIRD_PARTY_PROVISION, accepted).apply();
    }

    /**
     * The last stored state of permission. Never stored counts as granted, so only a change from
     * denied to granted is seen as new.
     */
    public static boolean getAppPermission(Context context, String permission) {
        // The key is the prefix plus the permission text, for example permission_ followed by the
        // full permission name, so each permission has its own entry.
        return prefs(context).getBoolean(KEY_PERMISSION_PREFIX + permission, true);
    }

    public static void setAppPermission(Context context, String permission, boolean granted) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_PREFIX + permission, granted).apply();
    }

    public static String getHybridMode(Context context) {
        return prefs(context).getString(KEY_HYBRID_MODE, "");
    }

    public static long getHybridEpochTime(Context context) {
        return prefs(context).getLong(KEY_HYBRID_EPOCH_TIME, 0L);
    }

    public static void setHybridPolicy(Context context, String mode, long epochTime) {
        // Mode and epoch time are written in one edit, so they are applied together and a reader
        // never sees a new mode paired with an old time.
        prefs(context).edit().putString(KEY_HYBRID_MODE, mode).putLong(KEY_HYBRID_EPOCH_TIME, epochTime).apply();
    }

    public static boolean getWakeUpSyncStatus(Context context) {
        // The wake-up keys are taken from UploadDataConstants but live in this same file, so their
        // texts must not match any key declared above.
        return prefs(context).getBoolean(UploadDataConstants.WAKE_UP_SYNC_STATUS, false);
    }

    public static void setWakeUpStatus(Context context, boolean synced) {
        prefs(context).edit().putBoolean(UploadDataConstants.WAKE_UP_SYNC_STATUS, synced).apply();
    }

    public static void setWakeUpWUW(Context context, String word) {
        prefs(context).edit().putString(UploadDataConstants.WAKE_UP, word).apply();
    }

    public static String getWakeUpWUW(Context context) {
        return prefs(context).getString(UploadDataConstants.WAKE_UP, "");
    }

    public static long getLatestAppActiveTime(Context context) {
        // 0 until setLatestAppActiveTime is first called.
        return prefs(context).getLong(KEY_LATEST_APP_ACTIVE_TIME, 0L);
    }

    public static void setLatestAppActiveTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_LATEST_APP_ACTIVE_TIME, time).apply();
    }
}
