/*
 * Checks the app's provider paths through AppHarness: stored terms and settings, the device id,
 * the hybrid policy, permission gating, and UploadDBManager's table helpers. Values are written
 * with update on a path and read back as the first column of that path's one row. The permission
 * test denies contacts and expects the gated paths to answer null while a notification is posted.
 * It then grants the permission again and waits for the contacts handler's line in plm_status. The
 * table test calls UploadDBManager directly on the bookmarks table and the sync table.
 */
package com.velrinor.upload.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.pm.PermissionGroupInfo;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.velrinor.upload.AppHarness;
import com.velrinor.upload.NotiActivity;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.stubs.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PLMProviderTest {

    private static final String CONTACTS = "android.permission.READ_CONTACTS";
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // Only the permission test creates the service; the other tests talk to the provider
        // alone.
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void termsAndSettingsAreStoredAndAnswered() {
        for (String[] kv : new String[][] { { "tos_accepted", "true" }, { "gps_tos_accepted", "false" },
                { "third_party_provision", "true" }, { "tos_version", "3.1" }, { "tos_accepted_time", "1234" } }) {
            // Each setting is written as a string under its own provider path, with the path's
            // name as the key.
            ContentValues cv = new ContentValues();
            cv.put(kv[0], kv[1]);
            h.update(kv[0], cv);
        }
        // Booleans come back as 1 or 0, and the other values as they were written.
        assertEquals(Arrays.asList("1", "0", "1", "3.1", "1234"), Arrays.asList(h.queryValue("tos_accepted"),
                h.queryValue("gps_tos_accepted"), h.queryValue("third_party_provision"),
                h.queryValue("tos_version"), h.queryValue("tos_accepted_time")));

        long before = System.currentTimeMillis();
        // An update with no values stamps the current time, so the answer is at least the time
        // read just before.
        h.update("tos_accepted_time", new ContentValues());
        assertTrue(Long.parseLong(h.queryValue("tos_accepted_time")) >= before);

        // The flag set through the preference shows in the provider, and an update with no values
        // clears it.
        PLMSharedPreference.setWakeUpStatus(h.app, true);
        assertEquals("1", h.queryValue("wake_up_synced"));
        h.update("wake_up_synced", new ContentValues());
        assertEquals("0", h.queryValue("wake_up_synced"));
    }

    @Test
    public void deviceIdIsTheSameOnEveryCall() {
        String id = h.deviceId();
        assertTrue(id != null && !id.isEmpty());
        // A second call returns the same id rather than making a new one.
        assertEquals(id, h.deviceId());
    }

    @Test
    public void aDeniedPermissionGatesQueriesUntilGrantedAgain() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        h.app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        // The service is created before the permission is denied.
        h.startService();
        // Gives the contacts group a label from a platform string, which the notification text is
        // expected to contain.
        givePlatformLabelToContactsGroup();
        shadowOf(h.app).denyPermissions(CONTACTS);

        // the notification is built under a language-only default locale too
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(new Locale("de"));
        // With contacts denied, the app query answers null and the notification is posted; the
        // German locale covers only this query and is restored at once.
        assertNull(h.query("app"));
        Locale.setDefault(deviceLocale);
        assertNull(h.query("plm_status"));
        // The terms and device id paths still answer while the permission is denied.
        assertEquals("0", h.queryValue("tos_accepted"));
        assertNotNull(h.deviceId());
        // Notification 0 is the one expected; its big text names the contacts group, and its first
        // action opens NotiActivity.
        Notification n = shadowOf(h.app.getSystemService(NotificationManager.class)).getNotification(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Contacts"));
        assertEquals(NotiActivity.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        // Granted again: the queries answer, and the contacts handler runs (its first full sync).
        shadowOf(h.app).grantPermissions(CONTACTS);
        // The same query that was gated returns a cursor now that the permission is granted again.
        try (Cursor app = h.query("app")) {
            assertNotNull(app);
        }
        // A type=3 line in plm_status shows that the contacts handler has run.
        h.await("the contacts handler after the grant", () -> h.queryValue("plm_status").contains("type=3 "));
    }

    @Test
    public void hybridPolicyIsStoredAndAnswered() {
        // With no policy stored, the provider still returns a row, and its timestamp reads 0.
        assertEquals(" 0", hybridPolicy());
        for (Object[] policy : new Object[][] { { "offline-first", 1714003200000L }, { "online", 1714003300000L } }) {
            ContentValues cv = new ContentValues();
            cv.put("mode", (String) policy[0]);
            cv.put("timestamp", (Long) policy[1]);
            // Each update replaces both the stored mode and the timestamp, so each assert sees
            // only the pair just written.
            h.update("hybrid_policy", cv);
            assertEquals(policy[0] + " " + policy[1], hybridPolicy());
        }
    }

    private String hybridPolicy() {
        try (Cursor c = h.query("hybrid_policy")) {
            assertTrue(c.moveToFirst());
            // Mode and timestamp are joined with a space to match the expected strings.
            return c.getString(c.getColumnIndexOrThrow("mode")) + " " + c.getString(c.getColumnIndexOrThrow("timestamp"));
        }
    }

    @Test
    public void literalListsAndSyncTableRules() {
        UploadDBManager db = UploadDBManager.getInstance(h.app);
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // The apostrophe in the first id tests that literal lists take SQL-escaped values.
        for (String id : new String[] { "it's", "b", "c" }) {
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("dirty", 1);
            // bookmark_id counts 1, 2, 3 from the list's size before each add.
            cv.put("bookmark_id", rows.size() + 1);
            rows.add(cv);
        }
        db.bulkInsert(UploadDB.Bookmarks.CONTENT_URI, rows);
        // Rows whose bookmark_id is 2 or 3 get dirty 2, which the assertion below expects of b.
        db.updateDeletedItems(5, UploadDB.Bookmarks.CONTENT_URI, "bookmark_id", "2, 3");
        // The doubled quote is SQL's escape, so this deletes it's and c, and only b, now at dirty
        // 2, remains.
        db.bulkDelete(UploadDB.Bookmarks.CONTENT_URI, "_id", "'it''s','c'");
        try (Cursor c = db.query(UploadDB.Bookmarks.CONTENT_URI, new String[] { "_id", "dirty" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals("b", c.getString(0));
            assertEquals(2, c.getInt(1));
        }

        // After these three calls the type 5 entry is expected to hold syncType 1 and syncStatus
        // 0, and getEntryFromSyncTable to answer 1.
        db.updateSyncTable(0, 5);
        db.updateInSyncTable(5, 2, 0);
        db.updateSyncTable(1, 5);
        SyncMasterData entry = db.getSyncTableEntry(5);
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(entry.syncType, entry.syncStatus,
                db.getEntryFromSyncTable(5)));
        // A type with no row gives null, not an empty entry.
        assertNull(db.getSyncTableEntry(6));
    }

    /** As on a device, the contacts permission group names its label by resource id. */
    private void givePlatformLabelToContactsGroup() {
        // The label is given only as a platform resource id, so the app must resolve it through
        // resources.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "android.permission-group.CONTACTS";
        group.labelRes = h.app.getResources().getIdentifier("permgrouplab_contacts", "string", "android");
        shadowOf(h.app.getPackageManager()).addPermissionGroupInfo(group);
    }
}
