package com.velrinor.upload.synchandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velrinor.upload.AppHarness;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.stubs.BrowserBookmarksProviderStub;
import com.velrinor.upload.stubs.PlacesProviderStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BookmarksPlacesSyncTest {

    private static final Uri BOOKMARKS = UploadDataConstants.BOOKMARKS_CONTENT_URI;
    private static final Uri PLACES = UploadDataConstants.MYPLACE_CONTENT_URI_K;
    private AppHarness h;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        resolver = h.app.getContentResolver();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void bookmarksAreUploadedAndTheirChangesFollow() throws Exception {
        Robolectric.setupContentProvider(BrowserBookmarksProviderStub.class, BOOKMARKS.getAuthority());
        resolver.insert(BOOKMARKS, bookmark(1, "A"));
        resolver.insert(BOOKMARKS, bookmark(2, "B"));
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        // Type 5 documents carry each bookmark's title in meta_data, in the server's order A then
        // B.
        assertEquals(Arrays.asList("A", "B"), meta(h.awaitServerDocs(5, 2), "title"));
        awaitStatus(5, SyncResultData.SUCCESS);

        ContentValues renamed = new ContentValues();
        renamed.put("title", "A2");
        // A rename, a delete and an insert all come before the observer's delay passes, so one
        // delta holds all three.
        resolver.update(BOOKMARKS, renamed, "_id = 1", null);
        resolver.delete(BOOKMARKS, "_id = 2", null);
        resolver.insert(BOOKMARKS, bookmark(3, "C"));
        h.idleFor(Duration.ofSeconds(10));
        // The delta is written locally but is not uploaded until a trigger.
        awaitStatus(5, SyncResultData.NOT_SYNCED);

        // While those changes are not up, the next one waits for them, then follows
        resolver.insert(BOOKMARKS, bookmark(4, "D"));
        // Idling lets the observer fire for D, and the real sleep gives its background work time;
        // the check below shows it wrote nothing yet.
        h.idleFor(Duration.ofSeconds(10));
        Thread.sleep(1000);
        // No row for bookmark 4 means the change is waiting while the earlier delta is still not
        // uploaded.
        try (Cursor d = UploadDBManager.getInstance().query(UploadDB.Bookmarks.CONTENT_URI, null, "bookmark_id = 4", null, null)) {
            assertEquals(0, d.getCount());
        }
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        // B is gone from the server and A is renamed, so the titles read A2 then C.
        h.await("the bookmark changes on the server",
                () -> meta(h.serverDocs(5), "title").equals(Arrays.asList("A2", "C")));
        awaitStatus(5, SyncResultData.SUCCESS);
        // Once that upload has succeeded, more looper time lets the waiting change be written, as
        // a new NOT_SYNCED delta.
        h.idleFor(Duration.ofSeconds(15));
        awaitStatus(5, SyncResultData.NOT_SYNCED);
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        // Only the trigger uploads D, which comes after C.
        h.await("the next change on the server",
                () -> meta(h.serverDocs(5), "title").equals(Arrays.asList("A2", "C", "D")));
    }

    @Test
    public void placesAreUploadedThenOnlyTheChangeAndTheRemovedOne() throws Exception {
        Robolectric.setupContentProvider(PlacesProviderStub.class, PLACES.getAuthority());
        // Each place names its detection method by the column it fills: wifi for home, Bluetooth
        // for work and gym.
        resolver.insert(PLACES, place(1, "home", UploadDataConstants.WIFI_AP_NAME_K, "HomeNet"));
        resolver.insert(PLACES, place(2, "work", UploadDataConstants.BT_DEVICE_NAME_K, "Desk"));
        resolver.insert(PLACES, place(3, "gym", UploadDataConstants.BT_DEVICE_NAME_K, "Band"));
        h.acceptTerms();
        h.send(UploadDataConstants.INTENT_ACTION_MYPLACE_SYNC);
        // Home and work are expected to come out as Home_1 and Office_1, while gym keeps its own
        // name.
        assertEquals(Arrays.asList("Home_1", "Office_1", "gym"), meta(h.awaitServerDocs(4, 3), "name"));
        awaitStatus(4, SyncResultData.SUCCESS);

        // home is now found by its map position; work is removed; gym is renamed pool, on wifi
        ContentValues moved = new ContentValues();
        // Clearing the wifi column and setting coordinates is expected to move home to the maps
        // method; each update also carries a new timestamp.
        moved.putNull(UploadDataConstants.WIFI_AP_NAME_K);
        moved.put(UploadDataConstants.GPS_LATITUDE_K, 37.5);
        moved.put(UploadDataConstants.GPS_LONGITUDE_K, 127.0);
        moved.put(UploadDataConstants.TIMESTAMP_K, System.currentTimeMillis());
        resolver.update(PLACES, moved, "_id = 1", null);
        resolver.delete(PLACES, "_id = 2", null);
        // Pool reuses the place helper, then clears Bluetooth so that only wifi identifies it.
        ContentValues renamed = place(3, "pool", UploadDataConstants.WIFI_AP_NAME_K, "PoolNet");
        renamed.putNull(UploadDataConstants.BT_DEVICE_NAME_K);
        renamed.put(UploadDataConstants.TIMESTAMP_K, System.currentTimeMillis());
        resolver.update(PLACES, renamed, "_id = 3", null);
        // The places action only writes the delta; the trigger after it uploads the delta.
        h.send(UploadDataConstants.INTENT_ACTION_MYPLACE_SYNC);
        awaitStatus(4, SyncResultData.NOT_SYNCED);
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        // The expected lists have work gone, home still named Home_1 but found by maps, and pool
        // found by wifi.
        h.await("home changed, work deleted and pool renamed on the server", () -> (meta(h.serverDocs(4), "name") + " "
                + meta(h.serverDocs(4), "method")).equals("[Home_1, pool] [" + UploadDataConstants.MYPLACE_METHOD_MAPS
                + ", " + UploadDataConstants.MYPLACE_METHOD_WIFI + "]"));
    }

    @Test
    public void aForcedResyncReplacesTheRunningTasks() throws Exception {
        Robolectric.setupContentProvider(SlowBookmarks.class, BOOKMARKS.getAuthority());
        Robolectric.setupContentProvider(SlowPlaces.class, PLACES.getAuthority());
        resolver.insert(BOOKMARKS, bookmark(1, "A"));
        resolver.insert(BOOKMARKS, bookmark(2, "B"));
        resolver.insert(PLACES, place(1, "home", UploadDataConstants.WIFI_AP_NAME_K, "HomeNet"));
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        // The first full upload runs unhindered, because hold is still empty.
        h.awaitServerDocs(5, 2);
        h.awaitServerDocs(4, 1);
        awaitStatus(5, SyncResultData.SUCCESS);
        awaitStatus(4, SyncResultData.SUCCESS);

        // A bookmark delta and a place delta start, and wait for their providers
        release = new CountDownLatch(1);
        hold.add(SlowBookmarks.class);
        hold.add(SlowPlaces.class);
        ContentValues renamed = new ContentValues();
        renamed.put("title", "A2");
        resolver.update(BOOKMARKS, renamed, "_id = 1", null);
        h.idleFor(Duration.ofSeconds(10));
        h.send(UploadDataConstants.INTENT_ACTION_MYPLACE_SYNC);
        // Two permits mean that both delta tasks are now blocked inside a provider query.
        assertTrue(held.tryAcquire(2, 10, TimeUnit.SECONDS));

        // An agent's other PLM id: the next change uploads everything in full again
        resolver.insert(PLACES, place(2, "work", UploadDataConstants.BT_DEVICE_NAME_K, "Desk"));
        // Only the query matters here; its cursor is closed unread.
        h.query("plm_id/agent/other").close();
        resolver.insert(BOOKMARKS, bookmark(3, "C"));
        h.idleFor(Duration.ofSeconds(10));
        // The full resync reads the providers again; hold is empty by now, so its queries go
        // straight through.
        h.await("the full resync on the server", () -> meta(h.serverDocs(5), "title").equals(Arrays.asList("A2", "B", "C"))
                && meta(h.serverDocs(4), "name").equals(Arrays.asList("Home_2", "Office_1")));
        awaitStatus(5, SyncResultData.SUCCESS);
        awaitStatus(4, SyncResultData.SUCCESS);

        // The replaced tasks go on, and write nothing
        release.countDown();
        Thread.sleep(1000);
        h.idle();
        // Both statuses stay SUCCESS after the held tasks finish, so their late results did not
        // overwrite the resync's.
        assertEquals(SyncResultData.SUCCESS, UploadDBManager.getInstance().getSyncTableEntry(5).syncStatus);
        assertEquals(SyncResultData.SUCCESS, UploadDBManager.getInstance().getSyncTableEntry(4).syncStatus);
    }

    /**
     * Classes whose next query is to be held; a class leaves the set as it is held, so each add
     * holds exactly one query.
     */
    private static final Set<Class<?>> hold = ConcurrentHashMap.newKeySet();
    /**
     * Gets one permit for each held query, so the test can see that the tasks reached their
     * providers.
     */
    private static final Semaphore held = new Semaphore(0);
    /**
     * Volatile because provider threads read it; its count starts at 0, and the test sets a new
     * latch before holding.
     */
    private static volatile CountDownLatch release = new CountDownLatch(0);

    /** Holds a provider's next query until release, as a busy provider in another process does. */
    private static void holdOnce(Class<?> provider) {
        // remove is true only while the class is still in the set, so later queries skip the wait.
        if (hold.remove(provider)) {
            held.release();
            while (true) {
                try {
                    release.await();
                    return;
                } catch (InterruptedException e) {
                    // a cancelled task's interrupt does not reach the provider's process
                }
            }
        }
    }

    public static class SlowBookmarks extends BrowserBookmarksProviderStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The hold comes before delegating, so the stub's data is read only after release.
            holdOnce(SlowBookmarks.class);
            return super.query(uri, projection, selection, args, order);
        }
    }

    public static class SlowPlaces extends PlacesProviderStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            holdOnce(SlowPlaces.class);
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void wakeUpWordIsUploadedAndItsSyncedFlagResets() throws Exception {
        h.acceptTerms();
        // The word travels as an extra on the wake-up action and comes back in the type 12
        // document's meta_data.
        h.send(new Intent(UploadDataConstants.PLM_MY_VOICE_WAKE_UP)
                .putExtra(UploadDataConstants.WAKE_UP, "hi galaxy"));
        assertEquals(Arrays.asList("hi galaxy"), meta(h.awaitServerDocs(12, 1), "wake_up_word"));
        // The synced flag reads 1 once the upload is done; an update with no values sets it back
        // to 0.
        h.await("wake_up_synced 1", () -> "1".equals(h.queryValue("wake_up_synced")));
        h.update("wake_up_synced", new ContentValues());
        assertEquals("0", h.queryValue("wake_up_synced"));
    }

    @Test
    public void syncFileContentIsUploaded() throws Exception {
        // The path is fixed by the app's constant; its parent is created so that the write
        // succeeds.
        File file = new File(UploadDataConstants.SYNC_FILE_NAME);
        file.getParentFile().mkdirs();
        String content = "{\"language\":\"en-US\"}";
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        h.acceptTerms();
        // A plain trigger sync picks up the file and uploads its text unchanged as the content
        // field of a type 50 document.
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        assertEquals(content, h.awaitServerDocs(50, 1).get(0).getString("content"));
        // Removing the file keeps later tests from uploading it.
        file.delete();
    }

    private static ContentValues bookmark(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        // The url is built from the lowercased title and the date is 1000 times the id, so
        // bookmark(2, "B") has date 2000.
        values.put("url", "http://" + title.toLowerCase() + ".example");
        values.put("title", title);
        values.put("date", 1000L * id);
        return values;
    }

    private static ContentValues place(long id, String name, String methodColumn, String methodValue) {
        ContentValues values = new ContentValues();
        values.put(UploadDataConstants.PROFILE_KEY_ID_K, id);
        values.put(UploadDataConstants.PROFILE_NAME_K, name);
        values.put(methodColumn, methodValue);
        // Every place gets method type 1 and timestamp 1000; updates meant as changes put a newer
        // timestamp over it.
        values.put(UploadDataConstants.METHOD_TYPE_K, 1);
        values.put(UploadDataConstants.TIMESTAMP_K, 1000L);
        return values;
    }

    /** One meta_data field of each document, in the server's order. */
    private static List<String> meta(List<JSONObject> docs, String key) {
        List<String> values = new ArrayList<>();
        for (JSONObject doc : docs) {
            // A missing key still adds an entry, which keeps the list aligned with docs.
            values.add(doc.optJSONObject("meta_data").optString(key));
        }
        return values;
    }

    private void awaitStatus(int type, int status) {
        h.await("sync status " + status + " of type " + type, () -> {
            // Reads the sync table directly; the entry is null until the type's first sync writes
            // it.
            SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(type);
            return smd != null && smd.syncStatus == status;
        });
    }
}
