package com.velrinor.upload;

import com.velrinor.upload.util.PlmLog;

import java.util.ArrayList;

/**
 * Class to define the state of PLM sync threads and to manage it
 */
public class SyncStateManager {

	private static final String TAG = "SyncStateManager";
	public static int IDLE = 0;
	public static int IN_SYNC = 1;

	private static ArrayList<Integer> stateList = new ArrayList<Integer>();

	private static int mId = 0;

	/**
	 * Ids start at 0 and are used as indexes into stateList. They reset only when all states are
	 * idle.
	 */
	public static int acquireId() {
		int id = mId;
		PlmLog.debug(TAG, "acquired id : " + mId);
		mId++;
		return id;
	}

	private static boolean checkThreadsIdle() {
		if (!stateList.contains(IN_SYNC)) {
			// Clearing the list and mId together keeps new ids equal to list indexes.
			mId = 0;
			stateList.clear();
			return true;
		}
		return false;
	}

	public static boolean areThreadsIdle() {
		return !stateList.contains(IN_SYNC);
	}

	public static void makeInSync(int id) {
		// Inserts at index id, so ids must be added in acquisition order.
		stateList.add(id, IN_SYNC);
	}

	public static void makeIdle(int id) {
		stateList.set(id, IDLE);
		PlmLog.debug(TAG, "Sync state list : " + stateList.toString());
		if (checkThreadsIdle()) {
			PlmLog.debug(TAG, " All threads are idle, hence killing the service ");
		}
	}

	public static void releaseState() {
		stateList = null;
	}

}
