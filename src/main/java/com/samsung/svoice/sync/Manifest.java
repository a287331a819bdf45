package com.samsung.svoice.sync;

public final class Manifest { 
	
    /**
     * Each permission string is the application id followed by a dot and the permission name.
     */
    public static final class permission {
    	public static final String ACCESS_SERVICE = "com.samsung.svoice.sync.ACCESS_SERVICE";
    	public static final String READ_DATABASE = "com.samsung.svoice.sync.READ_DATABASE";
    	public static final String WRITE_DATABASE = "com.samsung.svoice.sync.WRITE_DATABASE";
    }
}
