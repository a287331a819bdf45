package com.velrinor.upload;

import java.util.ArrayList;

/**
 * Class to hold the Synchronized json data and additional info like, no of
 * created, no of modified items.
 */
public class SyncData {
	// Header data
	public int syncType;
	public int syncDataType;
	public String jsonMessage;

	/**
	 * Values for syncType. Composers set created, modified and deleted to -1 when there is nothing
	 * to upload.
	 */
	public static final int FULL_UPLOAD = 0;
	public static final int DELTA_UPLOAD = 1;

	// number of items created
	public int created;

	// number of items modified
	public int modified;

	// number of items deleted
	public int deleted;

	/**
	 * Array List of json strings to upload.
	 * */
	public ArrayList<String> jsonList;

}
