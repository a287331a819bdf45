package com.velrinor.upload.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * This device's identifier, as the upload and other apps (PLMProvider device_id) see it.
 */
public class PLMDeviceInfo {

    private static final String PREF_NAME = "plm_preferences";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    /**
     * Settings.Secure.ANDROID_ID when the device has one, else a random UUID made on the first call
     * and kept in the prefs, so every call gives the same id.
     */
    public static synchronized String getUniqueDeviceIdentifier(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }
}
