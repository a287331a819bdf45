/*
 * Keeps a local MyPlace upload table in step with the place list read through
 * PLMUtils.getHomeAddressCursor, then records the change in the sync table and, for a full upload,
 * queues it. checkAndSyncDb posts message 4 to mHandler. From the sync table entry for 4 and the
 * state of the current task, the handler either starts a MyplaceDBSyncTask at once or posts itself
 * again every 15000 ms. forciblyCheckAndSyncDb cancels any running task, empties the table and
 * starts a new task. The singleton holds the task reference and the static poll counter, while the
 * task writes rows, sync table entries and the home and office name counters kept in shared
 * preferences.
 */
package com.velrinor.upload.synchandler;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncData;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.PLMSharedPreference;
import com.velrinor.upload.database.UploadDB;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.util.HashMap;

public class MyplaceSyncHandler {
	private static final String TAG = "MyplaceSyncHandler";
	/**
	 * Number of waiting passes in a row after which the handler acts instead of only posting
	 * itself again.
	 */
	private static final int COUNTER_LIMIT = 11;	
	private static final int SYNC_DELAY = 15000;
	
	/**
	 * Static, so it counts waiting passes across the singleton; it is set back to zero whenever a
	 * task is started or the limit is hit.
	 */
	private static int count = 0;
	private static MyplaceSyncHandler mMyplaceSyncHandler;
	/**
	 * The most recent task; the handler treats it as running while its status is not FINISHED. A
	 * new task is built for each run, since an AsyncTask can be executed only once.
	 */
	private MyplaceDBSyncTask mMyplaceDBSyncTask;
	
	/**
	 * Synchronized so two threads can't both see null and build two handlers, each with its own
	 * task reference.
	 */
	public static synchronized MyplaceSyncHandler getInstance() {		
		if(mMyplaceSyncHandler == null) {
			mMyplaceSyncHandler = new MyplaceSyncHandler();
		}
		return mMyplaceSyncHandler;
	}
	
	public void forciblyCheckAndSyncDb() {
		PlmLog.info(TAG, "forciblyCheckAndSyncDb started ");
		
		// A task that is still pending or running is cancelled so it cannot write into the table
		// after the table is emptied; cancel(true) may also interrupt its background thread.
		if(mMyplaceDBSyncTask != null && mMyplaceDBSyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			mMyplaceDBSyncTask.cancel(true);
			mMyplaceDBSyncTask = null;
		}
		
		final UploadDBManager dbManager = UploadDBManager.getInstance();
		dbManager.getWritableDatabase();
		dbManager.deleteAllEntries(UploadDB.MyPlace.CONTENT_URI);
		dbManager.close();
		
		// With the local table now empty, the new task finds no local rows and takes the full
		// insert path.
		startMyPlaceSync();
	}
	
	private void startMyPlaceSync(){
		try {
			mMyplaceDBSyncTask = new MyplaceDBSyncTask();
			// Runs on the shared thread pool instead of the default serial executor, so it does
			// not wait behind other AsyncTasks; the catch only logs the failure.
			mMyplaceDBSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/** check and sync local myplace DB with settings db */
	public void checkAndSyncDb() {
		PlmLog.info(TAG, "checkAndSyncDb started for Myplace data");
		
		// Removing any queued message 4 first leaves at most one pending check, so repeated calls
		// collapse into one pass.
		Message msg = new Message();
		msg.what = 4;
		MyplaceSyncHandler.this.mHandler.removeMessages(4);
		MyplaceSyncHandler.this.mHandler.sendMessage(msg);
	}

	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance, and
	 * every check below runs on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			
			case 4: {

				
				SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(4);
				
				boolean syncHandlerStatus = false;
				
				if(mMyplaceDBSyncTask != null && AsyncTask.Status.FINISHED != mMyplaceDBSyncTask.getStatus()) {
					syncHandlerStatus = true;
				}					
				
				boolean syncStatus = false;
				
				// True when an entry exists, its status is not NOT_SYNCED, and the sync manager's
				// current action is not 4.
				if(smd != null && smd.syncStatus != SyncResultData.NOT_SYNCED && PLMSyncManager.getInstance().getSyncAction() != 4) {
					syncStatus = true;
				}
				
				// No sync entry and no running task means nothing has been uploaded yet, so a
				// first full pass starts at once.
				if(smd == null && !syncHandlerStatus) {
					
					PlmLog.debug(TAG, "PLM FIRST UPLOAD: Starting sync handler async task for 4");

					count = 0;

					
					startMyPlaceSync();
					
				} else if(syncStatus) {
					
					PlmLog.debug(TAG, "PLM DELTA UPLOAD: Starting sync handler async task for 4");
					
					// A delta pass replaces any task still running, so only the newest task
					// writes.
					if(mMyplaceDBSyncTask != null  && AsyncTask.Status.FINISHED != mMyplaceDBSyncTask.getStatus()) {
						mMyplaceDBSyncTask.cancel(true);
						mMyplaceDBSyncTask = null;
					}
					
					count = 0;

					startMyPlaceSync();
					
				} else {
					
					// Every other case, for example a task still running with no entry, a status
					// of NOT_SYNCED, or action 4 in progress, is checked again after the delay.
					PlmLog.debug(TAG, "waiting in sync handler for sync success for " + SYNC_DELAY + "ms");
					
					count++;
					
					// The limit is hit on the 11th pass in a row through this branch, ten delays
					// of 15000 ms, so 150 s after the first wait. Count is reset whenever the
					// limit is hit, so the block fires every 11 passes.
					if(count == COUNTER_LIMIT) {
						
						/*
						 * Counter limit reached: restart the sync task if no myplace sync action
						 * is in progress, otherwise mark the sync table entry with status 3.
						 */
						
						if(PLMSyncManager.getInstance().getSyncAction() != 4 ) {
							
							startMyPlaceSync();
							count = 0;
							
							PlmLog.debug(TAG, "PLM Profiling :: Delta upload started for myplace : " + System.currentTimeMillis());
							// The break leaves the switch without posting again, so polling stops
							// once the task is started.
							break;
							
						} else {
							
							// The sync action for 4 is still running, so the entry is updated with
							// 3 and polling continues, counting from zero again.
							UploadDBManager.getInstance().getWritableDatabase();
							UploadDBManager.getInstance().updateInSyncTable(4, SyncResultData.EXCEPTION, SyncData.DELTA_UPLOAD);
							count = 0;
						}	
					}
					
					Message msg1 = new Message();
					msg1.what = 4;
					
					MyplaceSyncHandler.this.mHandler.removeMessages(4);
					// Removing first keeps a single delayed check in the queue; polling ends only
					// when one of the branches above starts a task.
					MyplaceSyncHandler.this.mHandler.sendMessageDelayed(msg1, SYNC_DELAY);
				}
				
				break;
			}
			}
			
		}		
	};
	
	
	/**
	 * 
	 *	Async task for Myplace Sync 
	 */
	private static class MyplaceDBSyncTask extends AsyncTask<Void, String, Integer>{

		/**
		 * Counts of rows written in this run; only when one of them is non-zero is the sync table
		 * updated.
		 */
		private int inserted = 0;
		private int deleted = 0;
		private int updated = 0;
		/**
		 * Both counters are reloaded from preferences just before each insert, so each new work or
		 * home place takes the next number.
		 */
		private int officeCounter;
		private int homeCounter;
		private SharedPreferences sp;
		long startTime;

		/**
		 * The preferences are fetched once per task and hold the office and home counters.
		 */
		MyplaceDBSyncTask() {
			
			sp = PLMSharedPreference.getInstance().getSharedPreference();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			startTime = System.currentTimeMillis();
		}

		@Override
		protected Integer doInBackground(Void... args) {			
			Thread.currentThread().setName("MyPlaceAsyncTask");
			
			UploadDBManager dbManager;
			
			int syncType = SyncData.FULL_UPLOAD;
			
			// Maps each local row's _id to its stored time stamp; ids left here after the settings
			// scan belong to places that are gone from the settings.
			final HashMap<String, Long> myPlaceLocalMap = new HashMap<String, Long>();
			
			//Getting DataBase instance
			dbManager = UploadDBManager.getInstance();
			dbManager.getWritableDatabase();
			PlmLog.info(TAG, "Myplace syncing started ");
			
			// With fewer than one sync table entry for 4, leftover local rows are dropped, so the
			// query below finds nothing and the run takes the full insert path.
			if(UploadDBManager.getInstance().getEntryFromSyncTable(4) < 1) {
				UploadDBManager.getInstance().deleteAllEntries(UploadDB.MyPlace.CONTENT_URI);
			}
			
			Cursor localMyPlaceCursor = dbManager.query(UploadDB.MyPlace.CONTENT_URI, new String[] {
					"_id", "time_stamp"},
					null, null, null );

			String methodId;
			long timeStamp;
			// This loop leaves the cursor past its last row; the branch test below moves it back
			// to the first row.
			if(localMyPlaceCursor!=null && localMyPlaceCursor.moveToFirst())
				do {
					methodId = localMyPlaceCursor.getString(localMyPlaceCursor.getColumnIndex("_id"));
					timeStamp = localMyPlaceCursor.getLong(localMyPlaceCursor.getColumnIndex("time_stamp"));
					PlmLog.info(TAG," place local table has "+methodId);
					myPlaceLocalMap.put(methodId, timeStamp);

				} while (localMyPlaceCursor.moveToNext());

			Cursor settingsMyPlaceCursor = null;

			try {
				settingsMyPlaceCursor = PLMUtils.getHomeAddressCursor();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A task cancelled while it read has been replaced by a newer one, so it writes nothing.
			if (isCancelled() && settingsMyPlaceCursor != null) {
				settingsMyPlaceCursor.close();
				settingsMyPlaceCursor = null;
			}


			/**
			 * The following block will execute on delta upload, when local table
			 * has relevant data and above cursor has focus on least one data
			 */
			if(localMyPlaceCursor!=null && localMyPlaceCursor.moveToFirst() && (localMyPlaceCursor.getCount()>0)) {

				long findDeltaStartTime = System.currentTimeMillis();

				if(settingsMyPlaceCursor != null) {

					PlmLog.info(TAG," place settingsMyPlaceCursor not null");

					// A settings row whose id is known locally and whose column 3 reads true is an
					// update; any other row goes to the insert path. A failure on one row is
					// logged and the scan goes on.
					while (settingsMyPlaceCursor.moveToNext()) {
						String placeId = settingsMyPlaceCursor.getString(0);
						String hasMethod = settingsMyPlaceCursor.getString(3);
						PlmLog.info(TAG," place the home Address is : "+hasMethod);

						try{
							if(myPlaceLocalMap.containsKey(placeId)&& hasMethod.equalsIgnoreCase("true")){
								PlmLog.info(TAG," place update case");

								updateMyPlaceItem(settingsMyPlaceCursor, myPlaceLocalMap.get(placeId));
								// Removing the matched id keeps it out of the delete set built
								// after the scan.
								myPlaceLocalMap.remove(placeId);
							} else {

								PlmLog.info(TAG,"Myplace delta insert case");
								PlmLog.info(TAG," delta place insert case");					
								officeCounter = sp.getInt("myplace_office_counter", 1);
								homeCounter = sp.getInt("myplace_home_counter", 1);
								insertInMyplaceTable(settingsMyPlaceCursor);
							}

						}catch(Exception e){
							e.printStackTrace();
						}

					}


					long updateLocalTableForDeleteStartTime = System.currentTimeMillis();

					SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(4);

					if(smd!=null && (myPlaceLocalMap != null && myPlaceLocalMap.size() > 0)) {
						PlmLog.info(TAG," in delete block");
						// The places left in the map are gone from the settings, so both branches
						// below act on their rows only, by _id ('a','b').
						String whereArgs = "'" + TextUtils.join("','", myPlaceLocalMap.keySet()) + "'";

						// Since && binds tighter than ||, rows are flagged DELETE when the last
						// status is neither EXCEPTION nor NOT_SYNCED, or when mSyncState is 1.
						// Otherwise they are removed outright and deleted stays zero, so a run
						// whose only change is such a removal does not update the sync table.
						if(smd.syncStatus != SyncResultData.EXCEPTION && smd.syncStatus != SyncResultData.NOT_SYNCED
								|| PLMSyncManager.getInstance().mSyncState == 1) {
							PlmLog.info(TAG,"Myplace delta delete case");
							PlmLog.info(TAG," place delete flag update  case");
							UploadDBManager.getInstance().updateDirtyFlag(UploadDB.MyPlace.CONTENT_URI,"_id",whereArgs,UploadDB.Constants.DELETE);
							deleted = myPlaceLocalMap.size();

						} else {
							PlmLog.info(TAG, " MyPlace syncing: profile items to be deleted directly from local db : " + whereArgs);
							PlmLog.info(TAG,"Myplace delta delete case");
							PlmLog.info(TAG," place delete case");
							UploadDBManager.getInstance().bulkDelete(UploadDB.MyPlace.CONTENT_URI, "_id", whereArgs);
						}			
					}


					PlmLog.info(TAG, "PLM Profiling :time taken to update local table for delete : " + (System.currentTimeMillis() - updateLocalTableForDeleteStartTime));				
				}

				PlmLog.info(TAG, "PLM Profiling :time taken to update local table for delta operation : " + (System.currentTimeMillis() - findDeltaStartTime));
				syncType = SyncData.DELTA_UPLOAD;
			} else {
				
				PlmLog.info(TAG,"Myplace full insert case");
				/**
				 * The following block will execute on full sync i.e., first
				 * time sync or update of complete local DB by deleting all
				 * previous data
				 */
				if(settingsMyPlaceCursor!=null && settingsMyPlaceCursor.moveToFirst() && (settingsMyPlaceCursor.getCount()>0)) {
					do {
						officeCounter = sp.getInt("myplace_office_counter", 1);
						homeCounter = sp.getInt("myplace_home_counter", 1);
						insertInMyplaceTable(settingsMyPlaceCursor);
					}

					while (settingsMyPlaceCursor.moveToNext());

				}
				syncType = SyncData.FULL_UPLOAD;
			}

			if (settingsMyPlaceCursor !=null) {	
				settingsMyPlaceCursor.close();
			}

			if (localMyPlaceCursor !=null) {
				localMyPlaceCursor.close();
			}

			PlmLog.debug(TAG, "  No. of myplace items inserted = " + inserted 
					+ " and deleted = " + deleted
					+ " and updated = " + updated);

			// Only a run that changed at least one row records its sync type, and only a full
			// upload is added to the sync queue here.
			if(inserted > 0 || deleted > 0 ||updated > 0) {
				UploadDBManager.getInstance().updateSyncTable(syncType, 4);

				/* Add to syncQueue for sync */
				if(SyncData.FULL_UPLOAD == syncType) {					
					PLMSyncManager.getInstance().addToSyncQueue(4);
				}
			}
			UploadDBManager.getInstance().close();
			
			PlmLog.debug(TAG, "PLM Profiling ::time taken by Myplace sync handler : " + (System.currentTimeMillis() - startTime) + " ms");
			
			return syncType;
		}

		private void updateMyPlaceItem(Cursor settingsMyPlaceCursor, long localTimeStamp) {
			// The place changed when its time stamp on the settings is newer than the local row's.
			if(settingsMyPlaceCursor.getLong(5) > localTimeStamp) {
				ContentValues cv = new ContentValues();
				// Only the dirty flag and the settings fields are written; the row is matched by
				// the settings row's id in column 0.
				cv.put("dirty", UploadDB.Constants.UPDATE);
				// A home or work place keeps the Home_N / Office_N name it was stored under.
				String methodName = settingsMyPlaceCursor.getString(1);
				if (!"work".equalsIgnoreCase(methodName) && !"home".equalsIgnoreCase(methodName)) {
					cv.put("method_name", methodName);
				}
				cv.put("method_type", settingsMyPlaceCursor.getString(2));
				cv.put("method_value", settingsMyPlaceCursor.getInt(4));
				cv.put("time_stamp", settingsMyPlaceCursor.getLong(5));
				UploadDBManager.getInstance().update(UploadDB.MyPlace.CONTENT_URI, cv, "_id = ?",
						new String[] { settingsMyPlaceCursor.getString(0) });
				updated++;
			}
		}

		private void insertInMyplaceTable(Cursor settingsMyPlaceCursor) {
			PlmLog.info(TAG," place insert  case");
			String placeId = settingsMyPlaceCursor.getString(0);
			int methodType = settingsMyPlaceCursor.getInt(4);
			String methodTypeValue = settingsMyPlaceCursor.getString(2);
			String methodName = settingsMyPlaceCursor.getString(1);
			// Only a method type of 1 is stored; any other value skips the row without counting
			// it. For example, with no counter saved yet, a first work place is stored as Office_1
			// and the preference becomes 2, so the next one is Office_2.
			switch (methodType) {

			case 1 :
				
				if ("work".equalsIgnoreCase(methodName)) {
					methodName = "Office_" + officeCounter;
					sp.edit().putInt("myplace_office_counter", officeCounter + 1).apply();
				} else if ("home".equalsIgnoreCase(methodName)) {
					methodName =  "Home_" + homeCounter;
					sp.edit().putInt("myplace_home_counter", homeCounter + 1).apply();
				}

				ContentValues cv = new ContentValues();
				cv.put("_id", placeId);
				cv.put("dirty", UploadDB.Constants.INSERT);
				cv.put("method_id", 100);
				cv.put("method_name", methodName);
				cv.put("method_type", methodTypeValue);
				// The insert time is stored, not the settings time stamp, and a later run compares
				// settings column 5 against this value in updateMyPlaceItem.
				cv.put("time_stamp", System.currentTimeMillis());
				cv.put("method_value", methodType);


				UploadDBManager.getInstance().insert(UploadDB.MyPlace.CONTENT_URI, cv);
				inserted++;

				break;
			default:
				break;
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			super.onCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer res) {
			cancel(true);
		}
	}

}
