package com.velrinor.upload.stubs;

import android.net.Uri;

/**
 * Stand-in for the web browser's bookmarks provider (authority
 * "com.sec.android.app.sbrowser.browser", table bookmarks) that BookmarkSyncHandler reads and
 * BookmarksObserver watches. The column order is the browser's as the app reads it by position:
 * 0 _id, 1 url, 2 title, 3 folder, 4 date.
 */
public class BrowserBookmarksProviderStub extends StubProvider {

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, url TEXT, title TEXT,"
                        + " folder INTEGER, date INTEGER)" };
    }

    @Override
    protected String table(Uri uri) {
        return "bookmarks".equals(uri.getPathSegments().get(0)) ? "bookmarks" : null;
    }
}
