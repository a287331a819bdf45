/*
 * Holds the constant names shared by the local upload database code: the database file name and
 * schema version, columns common to tables, integer codes and one nested class per table. Each
 * table class pairs a CONTENT_URI, parsed from a bare name with no scheme or authority, with its
 * column names. PLMProvider passes these URIs to UploadDBManager query and update. Nothing here
 * holds state or runs logic.
 */
package com.velrinor.upload.database;

import android.net.Uri;

public class UploadDB
{	
    /**
     * Columns used across tables; PLMProvider sets DIRTY_FLAG to Constants.UPDATE when contacts
     * change.
     */
    public static class CommonColumns 
    {
        public static final String ID = "_id";
        public static final String REV_ID = "rev_id";
        public static final String DIRTY_FLAG = "dirty";
        public static final String VERSION = "version";
        public static final String DEVICE_MODE = "device_mode";
    }
	
    /**
     * Three separate code groups whose values overlap, so a number means something only next to
     * its column: 0 and 1 for app kind, 1 to 4 for change state, and 1 to 4 for ARTIST through
     * PLAYLIST.
     */
    public static class Constants
    {
    	public static final int USER_APP = 0;
    	public static final int SYSTEM_APP = 1;
    	
    	public static final int INSERT = 1;
    	public static final int DELETE = 2;
    	/**
    	 * PLMProvider writes UPDATE into the dirty column of every contact row it changes.
    	 */
    	public static final int UPDATE = 3;
    	public static final int SYNCED = 4;
    	
    	public static final int ARTIST = 1;
    	public static final int ALBUM = 2;
    	public static final int GENRE = 3;
    	public static final int PLAYLIST = 4;
    }	
    
	/**
	 * Package-private, so only classes in this package can see the file name and version.
	 */
	static final String DB_NAME = "svoicelocal.db";	
	static final int DB_VER = 14;
		
    public static class Contacts 
    {
        /**
         * Parsed from a bare name, so the Uri has no scheme or authority and its only path is
         * contacts.
         */
        public static final Uri CONTENT_URI = Uri.parse("contacts");

    	public static final String CONTACT_ID = "contact_id";
    	public static final String CONFIRMED_ALIAS = "confirmed_alias";
    	public static final String CONFIRMED_PHONETIC_ALIAS = "confirmed_phonetic_alias";
    	public static final String TIMES_CONTACTED = "times_contacted";
    }
    
    public static class ContactGroups
    {
        public static final Uri CONTENT_URI = Uri.parse("contacts_groups");

        public static final String CONTACT_GROUP_ID = "contact_grp_id";
    	public static final String CONTACT_GROUP_NAME = "contact_grp_name";
    	public static final String IS_CONTACT_GROUP_EMPTY = "is_contact_group_empty";
    }
    
    public static class Audio 
    {
        public static final Uri CONTENT_URI = Uri.parse("audio");

        public static final String AUDIO_ID = "audio_id";
    	public static final String DATE_ADDED = "date_added";
    }
    
    public static class AudioComposite 
    {
        public static final Uri CONTENT_URI = Uri.parse("audio_composite");

        public static final String NAME = "name";
    	public static final String ARTIST_NAME = "artist_name";
    	public static final String PLAYLIST_SONGS_COUNT = "playlist_songs_count";
    	public static final String TYPE = "type";
    }

    public static class MyPlace 
    {
        public static final Uri CONTENT_URI = Uri.parse("myplace");

        public static final String METHOD_ID = "method_id";
    	public static final String METHOD_NAME = "method_name";
    	public static final String METHOD_VALUE = "method_value";
    	public static final String METHOD_TYPE = "method_type";
    	public static final String TIME_STAMP = "time_stamp";
    }   
    
    public static class Bookmarks 
    {
        public static final Uri CONTENT_URI = Uri.parse("bookmarks");

        public static final String BOOKMARK_ID = "bookmark_id";
    	public static final String TITLE = "title";
    	public static final String URL = "url";
    	public static final String DATE = "date";
    }   
    
    public static class CallLog 
    {
        public static final Uri CONTENT_URI = Uri.parse("call_logs");

        /**
         * Uses the same contact_id column name as Contacts.
         */
        public static final String CONTACT_ID = "contact_id";
        public static final String CALL_FREQUENCY = "call_frequency";
        public static final String CALL_FREQUENCY_RANK = "call_frequency_rank";
    }   
    
    public static class Transaction
    {
    	/**
    	 * Unlike the other tables, this name is a plain String rather than a Uri.
    	 */
    	public static final String CONTENT_URI = "transac";
    }
    
    public static class Application 
    {
        /**
         * PLMProvider queries this URI to answer its app URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("application");

        public static final String APP_NAME = "name";
    	public static final String PACKAGE = "package";
    	public static final String PRE_INSTALL = "pre_installed";
    	public static final String CUSTOM_ID = "custom_id";
    }   
}
