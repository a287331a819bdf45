package com.velrinor.upload.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.stubs.BrowserBookmarksProviderStub;
import com.velrinor.upload.stubs.CallLogProviderStub;
import com.velrinor.upload.stubs.ContactsProviderStub;
import com.velrinor.upload.stubs.GearAppProviderStub;
import com.velrinor.upload.stubs.MediaStoreStub;
import com.velrinor.upload.stubs.PlacesProviderStub;
import com.velrinor.upload.stubs.UploadServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start, under Robolectric doing Android's part and no more: the stand-ins with a few
 * items of each kind, the service, the provider, the terms accepted through the provider,
 * PLM_APP_ACTIVE and then PLM_TRIGGER_SYNC; then what the server stand-in holds.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        UploadServerStub server = new UploadServerStub();
        UploadDataConstants.USE_TLS = false;
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");

        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(BrowserBookmarksProviderStub.class, UploadDataConstants.BOOKMARKS_CONTENT_URI.getAuthority());
        Robolectric.setupContentProvider(PlacesProviderStub.class, UploadDataConstants.MYPLACE_CONTENT_URI_K.getAuthority());
        Robolectric.setupContentProvider(GearAppProviderStub.class, GearAppProviderStub.AUTHORITY);

        for (String pkg : new String[] {"com.example.notes", "com.example.maps"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        insert(resolver, UploadDataConstants.GEAR_APP_TABLE_CONTENT_URI, "app_name", "Timer", "intent", "com.example.timer");
        for (String[] contact : new String[][] {{"Ann Lee", "5550101"}, {"Bo Park", "5550102"}}) {
            Uri uri = insert(resolver, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME, contact[0]);
            insert(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, uri.getLastPathSegment(),
                    ContactsContract.CommonDataKinds.Phone.NUMBER, contact[1]);
            insert(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, contact[1]);
        }
        insert(resolver, CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, "5550101");
        insert(resolver, ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE, "Family");
        insert(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title", "Blue Sky", "_display_name", "blue_sky.mp3",
                "artist", "Nova", "artist_id", "1", "album", "Open Air", "album_id", "1", "genre_name", "Pop", "genre_id", "1");
        insert(resolver, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "Morning");
        insert(resolver, UploadDataConstants.BOOKMARKS_CONTENT_URI, "_id", "1", "url", "https://news.example", "title", "News", "date", "1700000000000");
        insert(resolver, UploadDataConstants.MYPLACE_CONTENT_URI_K, "_id", "7", "name", "home", "wifi_name", "HomeNet",
                "location_type", "1", "timestamp_utc", "1700000000000");

        ServiceController<PlmUploadService> service = Robolectric.buildService(PlmUploadService.class).create();
        ContentValues terms = new ContentValues();
        terms.put("tos_accepted", true);
        resolver.update(Uri.parse("content://com.samsung.svoice.sync/tos_accepted"), terms, null, null);

        start(service, UploadDataConstants.PLM_APP_ACTIVE, server);
        settle();
        start(service, UploadDataConstants.PLM_TRIGGER_SYNC, server);
        settle();

        System.out.println("plm_status:\n" + query(resolver, "plm_status"));
        System.out.println("The server stand-in holds, per device and data type:\n" + server.listing());
        service.destroy();
        server.stop();
    }

    private static void start(ServiceController<PlmUploadService> service, String action, UploadServerStub server) {
        Intent intent = new Intent(action)
                .putExtra(UploadDataConstants.TRIGGER_IP, "127.0.0.1")
                .putExtra(UploadDataConstants.TRIGGER_PORT, server.getPort());
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the main looper while the handlers' tasks and the uploads go on (5 s at most). */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            quiet = PLMSyncManager.getInstance().getSyncAction() == -1 ? quiet + 1 : 0;
        }
    }

    private static Uri insert(ContentResolver resolver, Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return resolver.insert(uri, values);
    }

    private static String query(ContentResolver resolver, String path) {
        try (android.database.Cursor c = resolver.query(Uri.parse("content://com.samsung.svoice.sync/" + path), null, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
