package com.samsung.svoice.webtos;

/**
 * Time helpers for the terms-of-service records.
 */
public class WebTOSUtils {

    /**
     * Now, in milliseconds since the epoch.
     */
    public static Long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }
}
