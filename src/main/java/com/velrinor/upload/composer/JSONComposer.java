/*
 * Shared base for the upload composers: it holds the JSON key names and the format version, fixes
 * a GMT timestamp when a composer is built, and builds delete stubs.
 */
package com.velrinor.upload.composer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * JSONComposer Define common value and delete json.
 * </p>
 */
abstract class JSONComposer {
    static final int BATCH_LENGTH = 1000;
    static final String DOC_STR = "docs";
    static final String VERSION_STR = "version";
    static final String VER_STR_VALUE = "0.82";
    static final String ID_STR = "_id";
    static final String REV_STR = "_rev";
    private static final String DELETED_STR = "_deleted";
    static final String TYPE_STR = "type";
    static final String DOC_NUMBER_STR = "doc_number";
    static final String TIME_STAMP_STR = "timestamp";
    static final String TIME_STAMP_GMT_STR = "timestamp_GMT";
    static final String DEVICE_STR = "device";
    static final String META_DATA_STR = "meta_data";
    String timestampGMT;

    /**
     * Runs once per composer, so every document from one instance carries the same timestamp_GMT,
     * formatted as yyyy-MM-dd HH:mm:ss in GMT; Locale.US keeps ASCII digits whatever the device
     * locale.
     */
    JSONComposer() {
        final SimpleDateFormat sfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sfm.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        timestampGMT = sfm.format(now);
    }

    /**
     * Returns {"_id": id, "_rev": revision, "_deleted": true}, and the caller shown passes only
     * non-empty revisions.
     */
    JSONObject makeDeleteJSON(final String id, final String revision) throws JSONException {
        final JSONObject deleteJSON = new JSONObject();
        deleteJSON.put(ID_STR, id);
        deleteJSON.put(REV_STR, revision);
        deleteJSON.put(DELETED_STR, true);
        return deleteJSON;
    }


}
