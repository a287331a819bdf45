/*
 * Reads the sync file named by UploadDataConstants.SYNC_FILE_NAME as UTF-8 text and wraps its
 * whole content as one upload document of data type 50. makeJSON returns null when PLMUtils
 * reports no sync file. Otherwise it returns a SyncData marked as a full upload with one created
 * item.
 */
package com.velrinor.upload.composer;

import com.velrinor.upload.SyncData;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.util.PLMUtils;
import com.velrinor.upload.util.PlmLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * <p>
 * FileJSONComposer manipulate data to send to server about file.
 * </p>
 */
class FileJSONComposer extends JSONComposer implements IJSONComposer {
    private static final String TAG = "FileJSONComposer";
    /**
     * Kept for the object's whole life, and each makeJSON call that finds the file appends one
     * more string, so a reused instance returns the earlier contents as well.
     */
    private ArrayList<String> fileContentList = null;

    FileJSONComposer() {
        fileContentList = new ArrayList<String>();
    }

    @Override
    public SyncData makeJSON() throws JSONException {
        SyncData syncData = null;
        if (PLMUtils.isSyncFileExists()) {

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            File file = new File(UploadDataConstants.SYNC_FILE_NAME);

            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8));
                String line;
                // readLine drops line terminators, so the lines are joined with no separator
                // between them.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                // On a read failure, the text read so far is still packaged below, and it may be
                // empty.
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        PlmLog.info(TAG, "IOException : " + e.getMessage());
                    }
                }
            }

            String fileJsonStr = sb.toString();
            fileContentList.add(fileJsonStr);
            PlmLog.debug(TAG, "Contents of " + UploadDataConstants.SYNC_FILE_NAME + " :\n" + fileJsonStr);

            syncData = new SyncData();
            syncData.created = 1;
            syncData.modified = 0;
            syncData.deleted = 0;
            syncData.syncDataType = 50;
            syncData.syncType = SyncData.FULL_UPLOAD;
            syncData.jsonList = fileContentList;

        }
        return syncData;
    }

}
