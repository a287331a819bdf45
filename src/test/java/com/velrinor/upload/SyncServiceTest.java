/*
 * Drives the upload service through AppHarness and checks what each trigger uploads for installed
 * apps and watch apps, both on the loopback server and in the app's provider. Each test accepts
 * terms and sends the app-start action. It then changes packages or watch app rows and fires a
 * broadcast, an action or looper time. Finally it waits for the server's document count and for
 * the type's line in plm_status. awaitStatus also waits until the sync manager reports no action,
 * so no step overlaps a running sync.
 */
package com.velrinor.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.observer.AppsUpdateReceiver;
import com.velrinor.upload.stubs.GearAppProviderStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

/** The jobs of the app's start and upload (issue 4), each from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * A new harness is built for each test: it turns TLS off, starts the loopback server and
     * grants permissions, and its close in tearDown lets background work end first.
     */
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        Robolectric.setupContentProvider(GearAppProviderStub.class, GearAppProviderStub.AUTHORITY);
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void appsAreUploadedAddedRemovedAndDiffed() {
        installApp("com.example.notes");
        startAndUpload(1, 1);
        installApp("com.example.maps");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        // The added-package broadcast only makes the handler write a delta; triggerSync uploads
        // it, after which the server holds 2 app documents.
        triggerSync(1, 2);

        ShadowPackageManager pm = shadowOf(h.app.getPackageManager());
        // Both the launcher filter and the package go, so the app no longer resolves as a launcher
        // activity nor exists as a package.
        pm.clearIntentFilterForActivity(new ComponentName("com.example.maps", "com.example.maps.Main"));
        pm.removePackage("com.example.maps");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps");
        // The app's next start, while the removal waits, uploads it
        awaitStatus(1, "NOT_SYNCED");
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        h.awaitServerDocs(1, 1);
        awaitStatus(1, "SUCCESS");
        // Only notes is left in the local app table once the removal has been uploaded.
        assertEquals(1, localApps(null));

        installApp("com.example.mail");
        // Mail was installed with no package broadcast, so only the diff action can find it; the
        // server then holds notes and mail.
        h.app.sendBroadcast(new Intent(UploadDataConstants.PERFORM_APP_DIFF));
        h.awaitServerDocs(1, 2);
    }

    @Test
    public void watchAppChangeIsUploadedTenSecondsLater() throws Exception {
        insertWatchApp("Timer", "com.example.timer");
        startAndUpload(14, 1);
        insertWatchApp("Compass", "com.example.compass");
        // Nothing is uploaded until the main looper's clock passes the observer's ten-second
        // delay.
        h.idleFor(Duration.ofSeconds(10));
        for (JSONObject doc : h.awaitServerDocs(14, 2)) {
            // The first upload and the changed one both name the watch as the device.
            assertEquals("gear", doc.getString("device"));
        }
    }

    @Test
    public void uploadResultsAreRecordedAndAFailedUploadIsRetried() throws Exception {
        installApp("com.example.notes");
        JSONObject doc = startAndUpload(1, 1).get(0);
        try (Cursor c = h.query("app")) {
            c.moveToFirst();
            // After a successful upload the row's dirty value is 4 and its rev_id is the revision
            // the server gave the document.
            assertEquals(4, c.getInt(c.getColumnIndexOrThrow("dirty")));
            assertEquals(doc.getString("_rev"), c.getString(c.getColumnIndexOrThrow("rev_id")));
        }

        // The server is down: nothing listens on the port that the service was last given
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes when the try ends, so its port is free and refuses connections;
            // the diff broadcast names no server, so its upload is expected to go to this stored
            // port.
            h.app.getSharedPreferences("plm_preferences", Context.MODE_PRIVATE).edit()
                    .putInt(UploadDataConstants.TRIGGER_PORT, socket.getLocalPort()).commit();
        }
        installApp("com.example.mail");
        h.app.sendBroadcast(new Intent(UploadDataConstants.PERFORM_APP_DIFF));
        awaitStatus(1, "EXCEPTION");
        // The failed upload leaves the new app's row at dirty 1, waiting to be retried.
        assertEquals(1, localApps("dirty = 1"));

        // send adds the stub server's address again, so the retry reaches it and every row ends at
        // dirty 4.
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        h.awaitServerDocs(1, 2);
        awaitStatus(1, "SUCCESS");
        assertEquals(0, localApps("dirty != 4"));
    }

    @Test
    public void plmIdOfAnotherUploadsAllDataInFullAgain() throws Exception {
        installApp("com.example.notes");
        insertWatchApp("Timer", "com.example.timer");
        // Both types get uploaded: apps are awaited by startAndUpload and watch apps on the next
        // line.
        startAndUpload(1, 1);
        awaitStatus(14, "SUCCESS");
        String rev = h.serverDocs(1).get(0).getString("_rev");
        // The provider answers 0 for the PLM id the server holds for this device and 1 for any
        // other; the saved rev tells a new upload of the app from the first one.
        assertEquals("0", h.queryValue("plm_id/assistant/" + h.server.plmId(h.deviceId())));
        assertEquals("1", h.queryValue("plm_id/assistant/plm-stale"));

        // A watch app change: its observer's sync is followed by the full upload of all data
        insertWatchApp("Compass", "com.example.compass");
        h.idleFor(Duration.ofSeconds(10));
        // A new _rev on the apps document shows that apps were uploaded again, although only a
        // watch app changed.
        h.await("apps uploaded again", () -> !h.serverDocs(1).isEmpty()
                && !rev.equals(h.serverDocs(1).get(0).optString("_rev")));
        awaitStatus(1, "SUCCESS");
        // After the full upload, the server's own id still answers 0.
        assertEquals("0", h.queryValue("plm_id/assistant/" + h.server.plmId(h.deviceId())));
    }

    private List<JSONObject> startAndUpload(int type, int count) {
        // Terms are accepted before the app-start action; the helper then waits for count
        // documents and the type's SUCCESS line, and returns the server's documents.
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        List<JSONObject> docs = h.awaitServerDocs(type, count);
        awaitStatus(type, "SUCCESS");
        return docs;
    }

    /** Waits for the delta that a handler wrote, then uploads it with PLM_TRIGGER_SYNC. */
    private void triggerSync(int type, int count) {
        // Waiting for NOT_SYNCED first keeps the trigger from arriving before the handler has
        // written its delta.
        awaitStatus(type, "NOT_SYNCED");
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        h.awaitServerDocs(type, count);
        awaitStatus(type, "SUCCESS");
    }

    private void installApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // An activity with a MAIN/LAUNCHER filter is what makes the package count as an installed
        // app here.
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private void packageBroadcast(String action, String pkg) {
        // Robolectric drops the data scheme of manifest filters, so the system's broadcast is
        // addressed to the receiver
        Intent intent = new Intent(action, Uri.parse("package:" + pkg))
                .setClassName(h.app, AppsUpdateReceiver.class.getName());
        // A UID extra is added, as the system's package broadcasts carry one.
        intent.putExtra(Intent.EXTRA_UID, 10123);
        h.app.sendBroadcast(intent);
        h.idle();
    }

    private void insertWatchApp(String name, String pkg) {
        ContentValues values = new ContentValues();
        values.put("app_name", name);
        values.put("intent", pkg);
        h.app.getContentResolver().insert(UploadDataConstants.GEAR_APP_TABLE_CONTENT_URI, values);
    }

    private int localApps(String selection) {
        // A null selection counts every row of the provider's app table.
        try (Cursor c = h.app.getContentResolver().query(h.provider("app"), null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** Waits until plm_status shows the status for the type and the worker is idle. */
    private void awaitStatus(int type, String status) {
        // The multiline pattern matches a whole line such as type=1 ... status=SUCCESS; the space
        // after the type number keeps type=1 from matching a type=14 line.
        Pattern line = Pattern.compile("(?m)^type=" + type + " .* status=" + status + "$");
        // A sync action of -1 lets the next step start only once the current sync has ended.
        h.await("type " + type + " " + status, () -> line.matcher(h.queryValue("plm_status")).find()
                && PLMSyncManager.getInstance().getSyncAction() == -1);
    }
}
