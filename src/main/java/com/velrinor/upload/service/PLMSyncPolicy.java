package com.velrinor.upload.service;

import android.content.Context;

import com.velrinor.upload.database.PLMSharedPreference;

/**
 * Whether the app may sync now: only once the terms (tos_accepted, set by other apps through
 * PLMProvider) are accepted.
 */
public class PLMSyncPolicy {

    public static boolean checkForEPolicy(Context context) {
        return PLMSharedPreference.getTOSAccepted(context);
    }
}
