package com.velrinor.upload.stubs;

import android.net.Uri;

import com.velrinor.upload.database.UploadDataConstants;

/**
 * Stand-in for the device's places provider (authority
 * "com.samsung.android.internal.intelligence.useranalysis", table place) that
 * PLMUtils.getHomeAddressCursor reads: each place ("home", "work", ...) with how it is recognised
 * (a bluetooth device, a wifi network or a map position), its location type and the time it last
 * changed, under the app's *_K column names.
 */
public class PlacesProviderStub extends StubProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE place (" + UploadDataConstants.PROFILE_KEY_ID_K + " INTEGER PRIMARY KEY, "
                        + UploadDataConstants.PROFILE_NAME_K + " TEXT, "
                        + UploadDataConstants.BT_DEVICE_NAME_K + " TEXT, "
                        + UploadDataConstants.WIFI_AP_NAME_K + " TEXT, "
                        + UploadDataConstants.GPS_LATITUDE_K + " REAL, "
                        + UploadDataConstants.GPS_LONGITUDE_K + " REAL, "
                        + UploadDataConstants.METHOD_TYPE_K + " INTEGER, "
                        + UploadDataConstants.TIMESTAMP_K + " INTEGER)" };
    }

    @Override
    protected String table(Uri uri) {
        return "place".equals(uri.getPathSegments().get(0)) ? "place" : null;
    }
}
