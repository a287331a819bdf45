package com.velrinor.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.samsung.svoice.sync.R;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.synchandler.CallLogSyncHandler;
import com.velrinor.upload.synchandler.ContactGroupSyncHandler;
import com.velrinor.upload.synchandler.ContactsSyncHandler;
import com.velrinor.upload.synchandler.MediaSyncHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks the permissions in PERMISSIONS_PLM, posts a notification listing any that are missing,
 * and reruns the sync handlers for permissions that have been newly granted since the last check.
 */
public class PermissionRequestPage
{
    private static final String TAG = "PermissionRequestPage";
    private static final String[] PERMISSIONS_PLM = { "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE" };
    private Context mContext;
    /**
     * Names of permissions not yet granted. This list is rebuilt on every isAllPermissionGranted
     * call and read by getPermissionMessage.
     */
    private static List<String> permissions;
    /**
     * Permissions granted now that were stored as not granted. This is filled by checkPermission,
     * so it must be created before checkPermission runs.
     */
    private static List<String> permMismatch;
    
    private void showNotification(final Context context) {
        this.mContext = context;
        final NotificationManager nm = (NotificationManager)this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final String app_name = this.mContext.getApplicationInfo().loadLabel(this.mContext.getPackageManager()).toString();
        final Bitmap largeIcon = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.svoice);
        final Notification notification = new Notification.Builder(this.mContext).setLargeIcon(largeIcon).setSmallIcon(R.drawable.stat_sys_warning).setContentTitle(this.getString(R.string.permission_content_title, app_name)).setContentText(this.getString(R.string.permission_content_message_preview, app_name)).setContentIntent(this.getPendingIntent()).setStyle(new Notification.BigTextStyle().bigText(this.getPermissionMessage(app_name))).addAction(android.R.drawable.screen_background_light_transparent, this.getString(R.string.settings, null), this.getSettingActionIntent()).build();
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (nm != null) {
            // A fixed id of 0 makes each new notification replace the previous one instead of
            // stacking.
            nm.notify(0, notification);
        }
    }
    
    /**
     * Appends each permission group label once, comma separated. Two permissions in the same group
     * produce a single label.
     */
    private String getPermissionMessage(final String app_name) {
        final String message = this.getString(R.string.permission_content_message, app_name);
        final StringBuilder permissionString = new StringBuilder(message);
        permissionString.append("\n");
        final List<String> displayedList = new ArrayList<String>();
        for (int i = 0; i < PermissionRequestPage.permissions.size(); ++i) {
            try {
                final PermissionInfo pe = this.mContext.getPackageManager().getPermissionInfo(PermissionRequestPage.permissions.get(i), PackageManager.GET_META_DATA);
                final PermissionGroupInfo pgi = this.mContext.getPackageManager().getPermissionGroupInfo(pe.group, PackageManager.GET_META_DATA);
                if (pgi.labelRes != 0) {
                    final String label = this.mContext.getResources().getString(pgi.labelRes);
                    if (displayedList.contains(label)) {
                        continue;
                    }
                    displayedList.add(label);
                    permissionString.append(label);
                    permissionString.append(",");
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "PLM :: Permission not found " + e.getMessage());
            }
        }
        // Drops the trailing comma. If no label was appended, this removes the "\n" instead.
        permissionString.deleteCharAt(permissionString.length() - 1);
        return permissionString.toString();
    }
    
    private PendingIntent getPendingIntent() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A new task is needed to start an activity from outside an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.mContext.getPackageName()));
        // The time-based request code keeps PendingIntents from different calls apart.
        return PendingIntent.getActivity(this.mContext, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private PendingIntent getSettingActionIntent() {
        final Intent intent = new Intent();
        intent.setClassName("com.samsung.svoice.sync", "com.velrinor.upload.NotiActivity");
        intent.setAction("com.samsung.svoice.sync.SETTING_NOTI");
        return PendingIntent.getActivity(this.mContext, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Resolves the string through a new Resources built with the current system locale, so the
     * text follows that locale rather than the context's existing configuration.
     */
    private String getString(final int strId, final String app_name) {
        final Configuration conf = this.mContext.getResources().getConfiguration();
        final Locale systemLocale = Locale.getDefault();
        // Takes the default locale's language and country, e.g. "en_US" gives ("en", "US") and a
        // language-only "en" gives ("en", "").
        conf.locale = new Locale(systemLocale.getLanguage(), systemLocale.getCountry());
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager)this.mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        final Resources res = new Resources(this.mContext.getAssets(), metrics, conf);
        if (app_name != null) {
            return res.getString(strId, app_name);
        }
        return res.getString(strId);
    }
    
    /**
     * Returns true only when every listed permission is granted.
     */
    public static boolean isAllPermissionGranted(final Context context) {
        boolean permissionMissing = false;
        PermissionRequestPage.permissions = new ArrayList<String>();
        PermissionRequestPage.permMismatch = new ArrayList<String>();
        for (final String permission_name : PermissionRequestPage.PERMISSIONS_PLM) {
            if (!checkPermission(context, permission_name)) {
                PermissionRequestPage.permissions.add(permission_name);
                Log.d(TAG, "PLM :: " + permission_name + " permission not granted");
            }
        }
        if (PermissionRequestPage.permissions.size() > 0) {
            permissionMissing = true;
        }
        Log.d(TAG, "PLM :: isAllPermissionGranted -> " + !permissionMissing);
        if (permissionMissing) {
            new PermissionRequestPage().showNotification(context);
        }
        // Mismatches are handled even when other permissions are still missing. Observers are
        // re-registered before the handlers resync.
        if (PermissionRequestPage.permMismatch.size() > 0) {
            Log.d(TAG, "PLM :: Permission mismatch detected for " + PermissionRequestPage.permMismatch.size() + " permissions. Hence, re-register observers");
            PLMSyncManager.reRegisterObservers(context);
            for (final String permission_name : PermissionRequestPage.permMismatch) {
                switch (permission_name) {
                    case "android.permission.READ_CONTACTS": {
                        Log.d(TAG, "PLM :: Contacts permission has mismatched. Hence, triggering sync handler");
                        ContactsSyncHandler.getInstance().checkAndSyncDb();
                        ContactGroupSyncHandler.getInstance().checkAndSyncDb();
                        CallLogSyncHandler.getInstance().checkAndSyncDb();
                        continue;
                    }
                    case "android.permission.WRITE_EXTERNAL_STORAGE": {
                        Log.d(TAG, "PLM :: Media permission has mismatched. Hence, triggering sync handler");
                        MediaSyncHandler.getInstance().checkAndSyncDb();
                        continue;
                    }
                    default: {
                        Log.d(TAG, "PLM :: unhandled permission");
                        continue;
                    }
                }
            }
        }
        return !permissionMissing;
    }
    
    /**
     * Below API 23, permissions are granted at install time, so this returns true and stores
     * nothing.
     */
    private static boolean checkPermission(final Context context, final String permission_name) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkSelfPermission(permission_name) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            // Granted now but stored as not granted: remember it so the sync is retriggered
            if (granted && !PLMSharedPreference.getAppPermission(context, permission_name)) {
                PermissionRequestPage.permMismatch.add(permission_name);
            }
            // Storing the current state means the next call reports only new transitions from not
            // granted to granted.
            PLMSharedPreference.setAppPermission(context, permission_name, granted);
        }
        return granted;
    }
}
