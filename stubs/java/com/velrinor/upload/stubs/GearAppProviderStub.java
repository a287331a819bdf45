package com.velrinor.upload.stubs;

import android.net.Uri;

/**
 * Stand-in for the watch companion's native app provider: its table NativeAppTable lists the
 * watch's apps by app_name and intent (the package).
 */
public class GearAppProviderStub extends StubProvider {

    public static final String AUTHORITY = "com.samsung.accessory.saproviders.sasvoice.util.SASVoiceNativeAppProvider";
    private static final String TABLE = "NativeAppTable";

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE " + TABLE + " (app_name TEXT, intent TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return TABLE.equals(uri.getLastPathSegment()) ? TABLE : null;
    }
}
