package com.velrinor.upload;

/**
 * This class belongs to the Sync Master table of PLM DB
 */
public class SyncMasterData {

	// Type of data being uploaded
	public int syncDataType;

	// Last synced date of this type of data
	public String syncDate;

	// Sync Type full or delta
	public int syncType;

	// Reports the status of upload as per the sync type
	public int syncStatus;

}
