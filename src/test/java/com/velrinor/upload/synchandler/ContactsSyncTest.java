/*
 * Drives the app against contacts and call log providers registered under the system authorities,
 * then checks what reaches the server. Each test seeds rows and lets the app's first upload finish
 * through startAndAwait. It then changes the providers and calls deltaThenTrigger, which sends the
 * sync trigger only once the type's sync-table entry has turned NOT_SYNCED. Results are read back
 * through meta, which keys the server's meta_data by name in a sorted map, so a whole set of
 * documents compares as one string.
 */
package com.velrinor.upload.synchandler;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;

import com.velrinor.upload.AppHarness;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.stubs.CallLogProviderStub;
import com.velrinor.upload.stubs.ContactsProviderStub;
import com.velrinor.upload.util.PLMUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        // Both providers are registered before any test writes rows, since the tests insert
        // through the same resolver the app reads from.
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProviderStub.class, "call_log");
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void contactsAreUploadedAndFollowedByTheirChanges() throws Exception {
        long ann = addContact("Ann", "+1 555 0100");
        long bob = addContact("Bob", "555 0101");
        // Two contacts must give exactly two type 3 documents, and the status must reach SUCCESS
        // before anything is changed.
        startAndAwait(3, 2);
        // The number is uploaded as it was typed, with the plus sign and spaces kept, in a
        // one-element array.
        assertEquals("[\"+1 555 0100\"]", meta(3).get("Ann").getJSONArray("numbers").toString());

        // The rename, the deletion and the insertion all land before a single delta, so the upload
        // must rename Ann's document, remove Bob's and add Cid's; a leftover Ann or Bob breaks the
        // exact key string below.
        update(Contacts.CONTENT_URI, "_id = ?", ann, Contacts.DISPLAY_NAME, "Anna");
        h.app.getContentResolver().delete(Contacts.CONTENT_URI, "_id = ?", new String[] { "" + bob });
        addContact("Cid", "555 0102");
        deltaThenTrigger(3);
        h.await("Anna and Cid on the server", () -> meta(3).keySet().toString().equals("[Anna, Cid]"));
    }

    @Test
    public void callFrequenciesAreUploadedAndRefreshedByAContactChange() throws Exception {
        long ann = addContact("Ann", "555 0100");
        long bob = addContact("Bob", "555 0101");
        // One call goes to Ann's number and two go to Bob's, written once with a dash and once
        // without spaces; both must still count as Bob's.
        call("555 0100", "555-0101", "5550101");
        startAndAwait(11, 2);
        // Read as frequency/rank: Bob has 2 calls and rank 1, Ann has 1 call and rank 2.
        assertEquals("2/1 1/2", calls(bob) + " " + calls(ann));

        // Two more calls give Ann 3 against Bob's 2, so the ranks swap to 3/1 and 2/2; Ann comes
        // first in that string.
        call("555 0100", "555 0100");
        // The change to Ann's contact row is what brings on the type 11 delta; values() stores the
        // number 3 as the text "3".
        update(Contacts.CONTENT_URI, "_id = ?", ann, Contacts.TIMES_CONTACTED, 3);
        deltaThenTrigger(11);
        h.await("new ranks on the server", () -> (calls(ann) + " " + calls(bob)).equals("3/1 2/2"));
    }

    @Test
    public void contactGroupsAreUploadedAndRenamed() throws Exception {
        long friends = insert(Groups.CONTENT_URI, Groups.TITLE, "Friends");
        insert(Groups.CONTENT_URI, Groups.TITLE, "Work");
        startAndAwait(6, 2);

        // The rename must leave two groups, Family and Work, with no Friends left on the server.
        update(Groups.CONTENT_URI, "_id = ?", friends, Groups.TITLE, "Family");
        deltaThenTrigger(6);
        h.await("renamed group on the server", () -> meta(6).keySet().toString().equals("[Family, Work]"));
    }

    @Test
    public void confirmedAliasIsUploadedWithItsContact() throws Exception {
        long ann = addContact("Ann", "555 0100");
        addContact("Bob", "555 0101");
        startAndAwait(3, 2);

        // Writes through the Uri the harness gives for Contacts, keyed by contact_id. No trigger
        // is sent, so the upload has to happen without one.
        update(h.provider("Contacts"), "contact_id = ?", ann, "confirmed_alias", "Mum", "times_contacted", 7);
        h.await("alias on the server", () -> "Mum".equals(meta(3).get("Ann").optString("confirmed_alias"))
                && meta(3).get("Ann").optInt("times_contacted") == 7);
        awaitStatus(3, SyncResultData.SUCCESS);
        // There are still two documents, so the alias changed Ann's document rather than adding a
        // new one.
        assertEquals("[Ann, Bob]", meta(3).keySet().toString());
        // The part of _rev before the dash must be 2.
        assertEquals("2", h.serverDocs(3).get(0).getString("_rev").split("-")[0]);
    }

    @Test
    public void deletedContactNeverUploadedIsOnlyRemovedLocally() throws Exception {
        addContact("Ann", "555 0100");
        // Only Ann is uploaded at first, so Bob is a contact the server has never had.
        startAndAwait(3, 1);

        long bob = addContact("Bob", "555 0101");
        h.idleFor(Duration.ofSeconds(10));
        awaitStatus(3, SyncResultData.NOT_SYNCED);
        h.app.getContentResolver().delete(Contacts.CONTENT_URI, "_id = ?", new String[] { "" + bob });
        // Bob is not up yet (status 0): the handler waits, and after 11 checks 15 s apart goes on
        h.idleFor(Duration.ofSeconds(10));
        // Real time passes as well as idle time before the check that Bob is not yet marked as
        // deleted.
        Thread.sleep(1000);
        assertEquals(0, localContacts("dirty = 2"));
        h.idleFor(Duration.ofSeconds(150));
        h.await("Bob marked deleted", () -> localContacts("dirty = 2") == 1);
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        // On the trigger Bob's row leaves the local table and Ann's remains; the server still
        // lists only Ann.
        h.await("Bob removed locally", () -> localContacts(null) == 1);
        assertEquals("[Ann]", meta(3).keySet().toString());
    }

    /** The app's start: the full upload of a type, written back. */
    private void startAndAwait(int type, int docs) {
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        h.awaitServerDocs(type, docs);
        // The document count alone does not show that the status was written back, so SUCCESS is
        // awaited separately.
        awaitStatus(type, SyncResultData.SUCCESS);
    }

    /** Lets the observer's delay pass, waits for the handler's delta and uploads it. */
    private void deltaThenTrigger(int type) {
        h.idleFor(Duration.ofSeconds(10));
        // NOT_SYNCED shows that the delta is stored; only then is the trigger sent.
        awaitStatus(type, SyncResultData.NOT_SYNCED);
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
    }

    private void awaitStatus(int type, int status) {
        h.await("sync status " + status + " of type " + type, () -> {
            SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(type);
            return smd != null && smd.syncStatus == status;
        });
    }

    private int localContacts(String selection) {
        // Counts rows of the app's own contacts table, where a null selection counts every row;
        // try-with-resources closes the cursor.
        try (Cursor c = UploadDBManager.getInstance().query(UploadDB.Contacts.CONTENT_URI, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private long addContact(String name, String number) {
        long id = insert(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, name);
        // The number row points at its contact through CONTACT_ID. The contact id is returned for
        // later updates and deletes.
        insert(Phone.CONTENT_URI, Phone.CONTACT_ID, id, Phone.NUMBER, number);
        return id;
    }

    private void call(String... numbers) {
        for (String number : numbers) {
            // Every call has the same date, a 60 s duration and type 2, so the tests depend only
            // on how many calls each number has.
            insert(Calls.CONTENT_URI, Calls.NUMBER, number, Calls.DATE, 1L, Calls.DURATION, 60, Calls.TYPE, 2);
        }
    }

    private long insert(Uri uri, Object... columnsAndValues) {
        return ContentUris.parseId(h.app.getContentResolver().insert(uri, values(columnsAndValues)));
    }

    private void update(Uri uri, String where, long id, Object... columnsAndValues) {
        h.app.getContentResolver().update(uri, values(columnsAndValues), where, new String[] { "" + id });
    }

    /**
     * Takes column and value pairs, and every value is stored as its toString text, so 7 goes in
     * as "7". An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
        }
        return values;
    }

    /** The meta_data of the server's documents of a type, by one of its fields (default name). */
    private Map<String, JSONObject> meta(int type, String... key) {
        // A TreeMap makes keySet() print in sorted order whatever the server's order is; if two
        // documents share a key, only the last one is kept.
        Map<String, JSONObject> byKey = new TreeMap<>();
        for (JSONObject doc : h.serverDocs(type)) {
            JSONObject meta = doc.optJSONObject("meta_data");
            byKey.put(meta.optString(key.length == 0 ? "name" : key[0]), meta);
        }
        return byKey;
    }

    /** "frequency/rank" of the call log document of a contact. */
    private String calls(long contactId) {
        // Call documents are keyed by their contact field and matched against PLMUtils.encodedId
        // of the contact id with "con".
        JSONObject meta = meta(11, "contact").get(PLMUtils.encodedId(contactId, "con"));
        // Gives null when the contact has no call document.
        return meta == null ? null : meta.optInt("frequency") + "/" + meta.optInt("rank");
    }
}
