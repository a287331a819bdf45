package com.velrinor.upload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.samsung.svoice.sync.PlmUploadService;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.stubs.UploadServerStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests: the app's own service and provider, the upload server
 * stand-in on loopback, and waiting for the app's background work.
 */
public class AppHarness {

    public final Application app = RuntimeEnvironment.getApplication();
    public final UploadServerStub server;
    private ServiceController<PlmUploadService> service;

    public AppHarness() throws Exception {
        UploadDataConstants.USE_TLS = false;
        server = new UploadServerStub();
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public Uri provider(String path) {
        return Uri.parse("content://com.samsung.svoice.sync/" + path);
    }

    public Cursor query(String path) {
        return app.getContentResolver().query(provider(path), null, null, null, null);
    }

    /** The first column of the provider's one-row answer for path. */
    public String queryValue(String path) {
        try (Cursor c = query(path)) {
            return c == null || !c.moveToFirst() ? null : c.getString(0);
        }
    }

    public void update(String path, ContentValues values) {
        app.getContentResolver().update(provider(path), values, null, null);
    }

    public void acceptTerms() {
        ContentValues values = new ContentValues();
        values.put("tos_accepted", true);
        update("tos_accepted", values);
    }

    /** Creates the service as Android does on its first start. */
    public void startService() {
        service = Robolectric.buildService(PlmUploadService.class).create();
    }

    /** Starts the service with an action (creating it first if needed), naming this server. */
    public void send(String action) {
        send(new Intent(action));
    }

    public void send(Intent intent) {
        if (service == null) {
            startService();
        }
        intent.putExtra(UploadDataConstants.TRIGGER_IP, "127.0.0.1");
        intent.putExtra(UploadDataConstants.TRIGGER_PORT, server.getPort());
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }

    public void destroyService() {
        service.destroy();
        service = null;
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (the observers' and handlers' delays). */
    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits, up to 30 s, for the app's background work to make condition true. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    public String deviceId() {
        return queryValue("device_id");
    }

    /** What the server holds of this device for a data type. */
    public List<JSONObject> serverDocs(int type) {
        return server.documents(deviceId(), type);
    }

    /** Waits until the server holds count documents of a type, then gives them. */
    public List<JSONObject> awaitServerDocs(int type, int count) {
        await(count + " documents of type " + type + " on the server", () -> serverDocs(type).size() == count);
        return serverDocs(type);
    }

    /**
     * Lets the app's background work end and its results reach the main looper first, so that the
     * next test starts with idle handlers (Robolectric clears the main looper between tests).
     */
    public void close() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while ((pool.getActiveCount() > 0 || PLMSyncManager.getInstance().getSyncAction() != -1)
                && System.currentTimeMillis() < end);
        idle();
        if (service != null) {
            destroyService();
        }
        server.stop();
    }
}
