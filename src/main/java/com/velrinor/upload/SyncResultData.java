package com.velrinor.upload;

/**
 * This class holds the result data of the Data Sync process
 */
public class SyncResultData {

	// Data type
	public int resultDataType;

	// Sync Type full or delta
	public int resultType;

	// Reports the status of upload as per the sync type
	public int resultStatus;

	// JSON response
	public String jsonResponse;

	public String errorMessage;

	// Result status values
	public static final int NOT_SYNCED = 0;
	/**
	 * Values for resultStatus. NOT_SYNCED equals 0, the default of an unset int field.
	 */
	public static final int UPLOADED = 1;
	public static final int SUCCESS = 2;
	public static final int EXCEPTION = 3;
}
