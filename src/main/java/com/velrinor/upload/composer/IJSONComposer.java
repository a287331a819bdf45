package com.velrinor.upload.composer;

import com.velrinor.upload.SyncData;

import org.json.JSONException;

/**
 * <p>
 * IJSONComposer interface for manipulating json.
 * </p>
 */
public interface IJSONComposer {
    /**
     * Make JSON string.
     * 
     * @return SyncData composed data
     * @throws JSONException
     */
    SyncData makeJSON() throws JSONException;


}
