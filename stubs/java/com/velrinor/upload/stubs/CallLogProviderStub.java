package com.velrinor.upload.stubs;

import android.net.Uri;
import android.provider.CallLog.Calls;

/**
 * Stand-in for the system's call log provider (authority "call_log"): the calls table
 * (Calls.CONTENT_URI) with each call's number, date, duration and type.
 */
public class CallLogProviderStub extends StubProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calls.NUMBER + " TEXT, " + Calls.DATE + " INTEGER, "
                        + Calls.DURATION + " INTEGER, " + Calls.TYPE + " INTEGER)" };
    }

    @Override
    protected String table(Uri uri) {
        return "/calls".equals(uri.getPath()) ? "calls" : null;
    }
}
