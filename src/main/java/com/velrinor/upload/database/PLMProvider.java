/*
 * Exposes sync-related settings and two database tables to other apps through content URIs under
 * one authority. query matches the URI, applies a permission gate to every match except the device
 * ID and terms-of-service URIs, then builds the result. Most settings are read from
 * PLMSharedPreference or utility classes and wrapped in a one-row MatrixCursor, while the app URI
 * reads the application table through UploadDBManager. update writes the same settings back, and
 * for the contacts URI it marks rows dirty and queues a sync. insert and delete change nothing.
 */
package com.velrinor.upload.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.samsung.svoice.webtos.WebTOSUtils;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.PermissionRequestPage;
import com.velrinor.upload.util.PLMDeviceInfo;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.List;

public class PLMProvider extends ContentProvider
{
	// Authority is a unique name to be used by the content provider
	private static final String AUTHORITY = "com.samsung.svoice.sync";
	private static final String TAG = "PLMProvider";

	// content paths 
	private static final String BASE_PATH = "plm";
	/**
	 * Most path strings also serve as the column name of the one-column cursor query returns for
	 * them and as the ContentValues key that update reads.
	 */
	private static final String DEVICE_ID_PATH = "device_id";
	private static final String PLM_ID_PATH = "plm_id";
	private static final String APP_TABLE_PATH = "app";
	private static final String LANGUAGE_PATH = "language";
	private static final String HYBRID_SYNC_POLICY_PATH = "hybrid_policy";
	private static final String TOS_PATH = "tos_accepted";	
	private static final String GPS_TOS_PATH = "gps_tos_accepted";
	private static final String WAKE_UP_SYNCED_PATH = "wake_up_synced";
	private static final String THIRD_PARTY_PROVISION_PATH = "third_party_provision";
	private static final String CONTACT_TABLE_PATH = "Contacts";	
	private static final String PLM_STATUS_PATH = "plm_status";
	private static final String TOS_VERSION_PATH = "tos_version";
	private static final String LAST_TOS_QUERY_TIME_PATH = "tos_accepted_time";
	
	/**
	 * Match codes returned by sURIMatcher, on which both query and update switch; an unregistered
	 * URI yields UriMatcher.NO_MATCH, which reaches the default branch of each.
	 */
	private static final int BASE_ID = 0; 
	private static final int DEVICE_ID = 1;
	private static final int PLM_ID = 2;
	private static final int LANGUAGE_ID = 3;
	private static final int APP_ID = 4;
	private static final int PLM_STATUS = 5;
	private static final int HYBRID_POLICY = 6;	
	private static final int CONTACT_ID = 7;
	private static final int TOS_ID = 8;
	private static final int GPS_TOS_ID = 9;
	private static final int WAKE_UP_SYNC_ID = 10;
	private static final int THIRD_PARTY_PROVISION_ID = 11;
	private static final int TOS_VERSION_ID = 12;
	private static final int LAST_TOS_QUERY_TIME_ID = 13; 
	
	/**
	 * CONTENT_URI matches BASE_ID, which neither query nor update handles, so it yields a null
	 * cursor and a count of 0.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY +  "/" + BASE_PATH);
	public static final String CONTENT_PLM_ID = "vnd.android.cursor.item/plm_id";
	
	public static final Uri DEVICE_ID_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DEVICE_ID_PATH);
	public static final String CONTENT_DEVICE_ID = "vnd.android.cursor.dir/device_id";
	
	/**
	 * This bare URI does not match the plm_id pattern, which needs two more segments; callers
	 * append agent and id, e.g. plm_id/agentA/42.
	 */
	public static final Uri PLM_ID_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PLM_ID_PATH);	
	public static final Uri PLM_LANGUAGE_URI = Uri.parse("content://" + AUTHORITY + "/" + LANGUAGE_PATH);
	public static final Uri PLM_APP_TABLE_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/" + APP_TABLE_PATH);	
	public static final Uri PLM_CONTACT_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTACT_TABLE_PATH);
	public static final Uri PLM_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/" + PLM_STATUS_PATH);
	public static final Uri HYBRID_SYNC_POLICY = Uri.parse("content://" + AUTHORITY + "/" + HYBRID_SYNC_POLICY_PATH);
	public static final Uri THIRD_PARTY_PROVISION_URI = Uri.parse("content://" + AUTHORITY + "/" + THIRD_PARTY_PROVISION_PATH);
	
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, BASE_PATH, BASE_ID);
		sURIMatcher.addURI(AUTHORITY, DEVICE_ID_PATH, DEVICE_ID);
		// The two wildcards make PLM_ID match only plm_id followed by exactly two segments, so
		// shouldOverride can read indexes 1 and 2 without a bounds check.
		sURIMatcher.addURI(AUTHORITY, PLM_ID_PATH + "/*" + "/*" , PLM_ID);
		sURIMatcher.addURI(AUTHORITY, LANGUAGE_PATH, LANGUAGE_ID);
		sURIMatcher.addURI(AUTHORITY, APP_TABLE_PATH, APP_ID);
		sURIMatcher.addURI(AUTHORITY, PLM_STATUS_PATH, PLM_STATUS);
		sURIMatcher.addURI(AUTHORITY, HYBRID_SYNC_POLICY_PATH, HYBRID_POLICY);
		sURIMatcher.addURI(AUTHORITY, CONTACT_TABLE_PATH , CONTACT_ID);
		sURIMatcher.addURI(AUTHORITY, TOS_PATH , TOS_ID);
		sURIMatcher.addURI(AUTHORITY, GPS_TOS_PATH , GPS_TOS_ID);
		sURIMatcher.addURI(AUTHORITY, WAKE_UP_SYNCED_PATH , WAKE_UP_SYNC_ID);
		sURIMatcher.addURI(AUTHORITY, THIRD_PARTY_PROVISION_PATH , THIRD_PARTY_PROVISION_ID);
		sURIMatcher.addURI(AUTHORITY, LAST_TOS_QUERY_TIME_PATH , LAST_TOS_QUERY_TIME_ID);
		sURIMatcher.addURI(AUTHORITY, TOS_VERSION_PATH , TOS_VERSION_ID);
	}
	
    private SQLiteDatabase mDb;
	private UploadDBManager mDatabase;
	
	@Override
	public boolean onCreate() 
	{	
		mDatabase = UploadDBManager.getInstance(getContext());
		// onCreate reports success only when this writable handle is non-null.
		mDb = mDatabase.getWritableDatabase();
	
		return mDb != null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Nothing is deleted; the count is always zero.
		return 0;
	}

	@Override
	public String getType(Uri uri) 
	{
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
	   	// Inserts are ignored and no row URI is returned.
	   	return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,String sortOrder)
	{
		Cursor cursor = null;		
		int uriType = sURIMatcher.match(uri);
		Log.d(TAG, "match for uri : "+ uri + " is : " + uriType);

		// Five URIs skip the permission check, so they can be read before permissions are granted;
		// every other match, NO_MATCH included, returns null while any required permission is
		// missing.
		switch(uriType)
		{
			case DEVICE_ID:
			case TOS_ID:
			case GPS_TOS_ID:
			case TOS_VERSION_ID:
			case LAST_TOS_QUERY_TIME_ID: // these don't check for permissions
				break;
			default:
				if (!PermissionRequestPage.isAllPermissionGranted(getContext())) {
					Log.d(TAG, "All Permissions are not granted");
					return cursor;
				}
		}

		// BASE_ID, LANGUAGE_ID, CONTACT_ID and NO_MATCH reach the default branch and return null.
		switch(uriType)
		{
			case PLM_ID:
				{					
					cursor = shouldOverride(uri);
					break;
				}
			case DEVICE_ID:
				{
					cursor = getDeviceID();
					break;
				}
			case APP_ID:
				{
					// The no-argument getInstance is used here; onCreate has already called
					// getInstance with the context. Projection, selection, arguments and sort
					// order are passed unchanged to the application table.
					UploadDBManager mDB = UploadDBManager.getInstance();
					cursor = mDB.query(UploadDB.Application.CONTENT_URI,
							projection,
							selection, 
							selectionArgs,
							sortOrder);						
					break;
				}
			case PLM_STATUS:
				{
					cursor = getPLMStatus();
					break;
				}
			case HYBRID_POLICY:
				{
					cursor = getHybridPolicy(getContext());
					break;		
				}
			case TOS_ID:
				{
					cursor = getTOSAccepted(getContext());
					break;		
				}
			case GPS_TOS_ID:
				{
					cursor = getGPSTOSAccepted(getContext());
					break;		
				}
			case WAKE_UP_SYNC_ID:
				{
					cursor = getWakeUpSyncStatus(getContext());
					break;		
				}
			case THIRD_PARTY_PROVISION_ID:
				{
					cursor = getThirdPartyProvision(getContext());
					break;
				}
			case TOS_VERSION_ID:
				{
					cursor = getTOSVersion(getContext());
					break;
				}
			case LAST_TOS_QUERY_TIME_ID:
				{
					cursor = getLastTOSQueryTime(getContext());
					break;
				}
			default:		
				{
					break;
				}
		}				
		return cursor;
	}

	private Cursor getThirdPartyProvision(Context context) {
		boolean thirdParty = PLMSharedPreference.getThirdPartyProvision(context);
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {THIRD_PARTY_PROVISION_PATH});
		// Booleans are returned as integers: 1 for true, 0 for false.
		matrixCursor.addRow(new Integer[]{thirdParty ? 1 : 0});
		return matrixCursor;
	}

	private Cursor getDeviceID(){
		String mDeviceID = PLMDeviceInfo.getUniqueDeviceIdentifier(getContext());	
    	MatrixCursor matrixCursor = new MatrixCursor(new String[] {DEVICE_ID_PATH});
		matrixCursor.addRow(new String[]{mDeviceID});
		return matrixCursor;
	}
	
	private Cursor getPLMStatus()
	{
		// PLMUtils flattens the sync table into one string, which is returned as a single cell.
		String plmSyncStatus = PLMUtils.makePLMSyncTableString(getContext());		
    	MatrixCursor matrixCursor = new MatrixCursor(new String[] {PLM_STATUS_PATH});
		matrixCursor.addRow(new String[]{plmSyncStatus});
		return matrixCursor;		
	}
	
	private Cursor getHybridPolicy(Context cnt){		
		String mode = PLMSharedPreference.getHybridMode(cnt);
		long timeStamp = PLMSharedPreference.getHybridEpochTime(cnt);
    	MatrixCursor matrixCursor = new MatrixCursor(new String[] {"mode", "timestamp"});
		// Two columns; the epoch time is turned into text, so 1500 becomes "1500" and callers must
		// parse it back.
		matrixCursor.addRow(new String[]{mode, Long.toString(timeStamp)});
		return matrixCursor;
	}
	
	/*
	 	URI format:content://com.samsung.svoice.sync/plm_id/<agent>/<plmId>
	 	here segment0 = plm_id 
		segment1 = <agent> name , segment2 = <plmId> 
	 */
	private Cursor shouldOverride(Uri uri){
		List<String> mList = uri.getPathSegments();
		String agentName = mList.get(1);
		String plmid = mList.get(2);
		
		// The boolean from verifyPLMSync for this agent and id is returned as 1 or 0.
		boolean shouldOverride = PLMUtils.verifyPLMSync(plmid, agentName, getContext());						
		
    	// The column reuses DEVICE_ID_PATH, so readers look up device_id here, not plm_id.
    	MatrixCursor matrixCursor = new MatrixCursor(new String[] {DEVICE_ID_PATH});
		matrixCursor.addRow(new Integer[]{shouldOverride ? 1 : 0});
		return matrixCursor;
	}

	private Cursor getTOSAccepted(Context context) {
		boolean isTOSAccepted = PLMSharedPreference.getTOSAccepted(context);
		MatrixCursor matrixCursor;
		matrixCursor = new MatrixCursor(new String[] {TOS_PATH});
		matrixCursor.addRow(new Integer[]{(isTOSAccepted == false)?0:1});
		return matrixCursor;
	}

	private Cursor getTOSVersion(Context context) {
		String tosVersion = PLMSharedPreference.getTOSVersion(context);
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {TOS_VERSION_PATH});
		matrixCursor.addRow(new String[]{tosVersion});
		return matrixCursor;
	}
	
	private Cursor getLastTOSQueryTime(Context context) {
		Long lastTOSQueryTime = PLMSharedPreference.getLastTOSQueryTime(context);
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {LAST_TOS_QUERY_TIME_PATH});
		// The boxed Long from preferences goes into the cell as it is, under the tos_accepted_time
		// column.
		matrixCursor.addRow(new Long[]{lastTOSQueryTime});
		return matrixCursor;
	}
	
	private Cursor getGPSTOSAccepted(Context context) {
		boolean isTOSAccepted = PLMSharedPreference.getGPSTOSAccepted(context);
		MatrixCursor matrixCursor;
		matrixCursor = new MatrixCursor(new String[] {GPS_TOS_PATH});
		matrixCursor.addRow(new Integer[]{(isTOSAccepted == false)?0:1});
		return matrixCursor;
	}
	
	private Cursor getWakeUpSyncStatus(Context context) {
		boolean isWakeUPSynced = false;
		// A null context leaves the flag false and does not read preferences.
		if(context != null){
			isWakeUPSynced = PLMSharedPreference.getWakeUpSyncStatus(context);
		}
		PlmLog.info(TAG, "PLM wakeup ::wake up word synced status is : " + isWakeUPSynced);
		MatrixCursor matrixCursor = new MatrixCursor(new String[] {WAKE_UP_SYNCED_PATH});
		matrixCursor.addRow(new Integer[]{isWakeUPSynced ? 1 : 0});
		return matrixCursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{	
		// selection and selectionArgs are used only by the contacts branch.
		int uriType = sURIMatcher.match(uri);
        PlmLog.debug(TAG, " match for uri : " + uri + " is : " + uriType);	
		// The contacts update counts its rows; each setting is one value changed.
		int count = 1;
		switch (uriType) 
		{
			case CONTACT_ID:
			{
             	// The dirty flag is written into the caller's ContentValues before the update, so
             	// every matched contact row is marked UPDATE; values must be non-null.
             	values.put(UploadDB.CommonColumns.DIRTY_FLAG, UploadDB.Constants.UPDATE);
            	
				UploadDBManager mDB = UploadDBManager.getInstance();
				count = mDB.update(UploadDB.Contacts.CONTENT_URI, values, selection, selectionArgs);				
				// Once the rows have changed, a sync request is queued with PLMSyncManager.
				PLMSyncManager.getInstance().addToSyncQueue(3);		
				break;
			}
			case LAST_TOS_QUERY_TIME_ID:
			{
				// A missing or non-numeric value gives null, and the current timestamp from
				// WebTOSUtils is stored instead.
				Long lastTOSQueryTime = values.getAsLong(LAST_TOS_QUERY_TIME_PATH);
				if(lastTOSQueryTime == null){
					lastTOSQueryTime = WebTOSUtils.getCurrentTimeStamp();
				}
				PLMSharedPreference.setLastTOSQueryTime(lastTOSQueryTime, getContext());
				break;
			}
			case TOS_VERSION_ID:
			{
				// A missing key passes null to setTOSVersion.
				String tosVersion = values.getAsString(TOS_VERSION_PATH);
				PLMSharedPreference.setTOSVersion(tosVersion, getContext());
				break;
			}
			case TOS_ID:
			{
				// The key must be present: getAsBoolean returns null when it is absent, and
				// unboxing null throws NullPointerException. The GPS and third-party branches
				// below follow the same rule.
				boolean tosAccepted = values.getAsBoolean(TOS_PATH);							
				PLMSharedPreference.setTOSAccepted(tosAccepted, getContext());
				break;
			}
			case GPS_TOS_ID:
			{
				boolean gpsTOSAccepted = values.getAsBoolean(GPS_TOS_PATH);							
				PLMSharedPreference.setGPSTOSAccepted(gpsTOSAccepted, getContext());
				break;
			}
			case WAKE_UP_SYNC_ID:
			{
				// values are ignored; any update to this URI resets the status to false and clears
				// the wake-up word.
				PlmLog.info(TAG, "PLM wakeup : setting default values for WUW");
				PLMSharedPreference.setWakeUpStatus(getContext(), false);
				PLMSharedPreference.setWakeUpWUW(getContext(), "");
				break;
			}
			case HYBRID_POLICY:
			{
				// Reads the same mode and timestamp keys that getHybridPolicy emits as columns; a
				// timestamp given as text such as "1500" is parsed by getAsLong.
				PLMSharedPreference.setHybridPolicy(getContext(), values.getAsString("mode"), values.getAsLong("timestamp"));
				break;
			}
			case THIRD_PARTY_PROVISION_ID:
			{
				boolean thirdPartyProvAccepted = values.getAsBoolean(THIRD_PARTY_PROVISION_PATH);
				PLMSharedPreference.setThirdPartyProvision(thirdPartyProvAccepted, getContext());
				break;
			}
			default:		
			{
				// Unmatched URIs, and URIs that are only read, such as device_id, app or
				// plm_status, report zero changed rows.
				count = 0;
				break;
			}
		}
		return count;
	}	
}
