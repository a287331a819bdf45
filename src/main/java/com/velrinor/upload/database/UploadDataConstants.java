package com.velrinor.upload.database;

import android.net.Uri;
import android.os.Environment;

/**
 * Shared keys, intent actions, URIs, delays and server settings for the upload code. Every member
 * is static and the class is never instantiated here.
 */
public class UploadDataConstants {

    /**
     * Built once when the class initializes, from the external storage directory at that moment.
     * Later changes to that directory are not picked up.
     */
    public static final String SYNC_FILE_NAME = Environment.getExternalStorageDirectory() + "/N66_SVoice/PLM/Files/plm.json";

    public static final String BT_DEVICE_NAME_K = "bluetooth_name";
    public static final String WIFI_AP_NAME_K = "wifi_name";
    public static final String PROFILE_NAME_K = "name";
    public static final String PROFILE_KEY_ID_K = "_id";
    public static final String TIMESTAMP_K = "timestamp_utc";
    public static final String METHOD_TYPE_K = "location_type";
    public static final String GPS_LATITUDE_K = "latitude";
    public static final String GPS_LONGITUDE_K = "longitude";

    public static final String MYPLACE_METHOD_BLUETOOTH = "bluetooth";
    public static final String MYPLACE_METHOD_WIFI = "wi-fi";
    public static final String MYPLACE_METHOD_MAPS = "map";

    public static final String SYNC_PACKAGE = "com.samsung.svoice.sync";
    public static final String SYNC_SERVICE = "com.samsung.svoice.sync.PlmUploadService";

    public static final String INTENT_ACTION_MYPLACE_SYNC = "com.velrinor.upload.MYPLACE_SYNC";
    public static final String INTENT_ACTION_MYVOICE_PLM_RESULT = "com.sec.action.MYVOICE_PLM_RESULT";
    public static final String INTENT_ACTION_PLM_SYNCED = "com.sec.action.MYVOICE_PLM_SYNCED";

    public static final String INTENT_ACTION_PLM_REQUEST = "com.sec.action.MYVOICE_PLM_REQUEST";

    public static final String PLM_MYPLACE_SYNC = "com.velrinor.upload.MYPLACE";
    /**
     * Same action string as INTENT_ACTION_PLM_REQUEST, so both names match the same broadcast.
     * Change both together or they will diverge.
     */
    public static final String PLM_MY_VOICE_WAKE_UP = "com.sec.action.MYVOICE_PLM_REQUEST";
    public static final String PLM_NETWORK_CONNECTED = "com.velrinor.upload.NETWORK_CONNECTED";
    public static final String PLM_LANGUAGE_CHANGE = "com.velrinor.upload.LANGUAGE_CHANGE";
    public static final String PLM_SERVICE_STOP = "com.velrinor.upload.STOP";
    public static final String PLM_SERVICE_START = "com.velrinor.upload.START";
    public static final String PLM_SERVICE_WIPE = "com.velrinor.upload.WIPE";
    public static final String PLM_SERVICE_WIPE_ALL = "com.velrinor.upload.WIPE_ALL";
    public static final String PERFORM_APP_DIFF = "com.velrinor.upload.APP_DIFF";
    public static final String PLM_APP_ACTIVE = "com.velrinor.upload.APP_ACTIVE";
    public static final String PLM_TRIGGER_SYNC = "com.velrinor.upload.TRIGGER_SYNC";
    public static final String PLM_TRIGGER_SYNC_BOOT_COMPLETE = "com.velrinor.upload.TRIGGER_SYNC_BOOT_COMPLETE";
    public static final String PLM_UPLOAD_STARTED = "com.velrinor.upload.UPLOAD_STARTED";
    public static final String PLM_UPLOAD_FINISHED = "com.velrinor.upload.UPLOAD_FINISHED";
    public static final String WAKE_UP = "my_voice";
    public static final String MYPLACE_SYNC_STATUS = "my_place_status";
    public static final String WAKE_UP_SYNC_STATUS = "my_voice_status";
    /**
     * The key is this exact string, spelling included. Altering it makes a different key from any
     * value written under the old one.
     */
    public static final String WAKE_UP_REV_ID = "my_voie_revid";
    public static final String MY_PLACE_REV_ID = "my_place_revid";
    public static final String DEBUG_STATUS = "debug_status";
    public static final String HAS_MYPLACE_INFO = "has_my_place";
    public static final String SYNC_TRIGGER_CAUSE = "sync_trigger_cause";

    public static final String CAUSE_POST_WIPE_OR_FIRST = "post_wipe/first_sync";
    public static final String CAUSE_PDS_NO_DB_EXCEPTION = "no_db_exception";
    public static final String CAUSE_LANG_CHANGE = "language_change";
    public static final String CAUSE_SYNC_FILE_CONTENT = "sync_file_content";
    public static final String CAUSE_IP_CHANGE = "ip_change";

    public static final String INTENT_ACTION_DEBUG_STATUS = "com.velrinor.action.DEBUG_STATUS";
    public static final String KEY_PLM_ID_OUT_OF_SYNC = "plmid_out_of_sync";
    public static final String KEY_LOCAL_PLM_OUT_OF_SYNC_TYPE = "plm_out_of_sync_type";
    public static final String KEY_LOCAL_PLM_OUT_OF_SYNC_VALUE = "plm_out_of_sync_value";

    public static final String DEVICE_PHONE = "phone";
    public static final String DEVICE_GEAR = "gear";
    public static final String DEVICE_IOT = "IOT";
    public static final String DEVICE_CAR = "car";

    /**
     * Numeric IDs do not follow the order of the DEVICE_* strings above: car is 3 and IoT is 4.
     */
    public static final int DEVICE_PHONE_ID = 1;
    public static final int DEVICE_GEAR_ID = 2;
    public static final int DEVICE_CAR_ID = 3;
    public static final int DEVICE_IOT_ID = 4;

    //Delay constants
    public static final int UNIFORM_DELAY_IN_SYNC = 10 * 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in int. A delay of 25 days or more
     * in this form would overflow int, so such a value needs long arithmetic.
     */
    public static final int FORCE_UPLOAD_DEFAULT_DELAY_TIME = 24 * 60 * 60 * 1000;
    public static final String INTENT_H_TIME = "com.velrinor.upload.H_TIME";
    public static final String INTENT_D_TIME = "com.velrinor.upload.D_TIME";

    public static final String LOCALE_KOREAN = "ko-KR";
    public static final String LOCALE_US_ENGLISH = "en-US";
    public static final String LOCALE_UK_ENGLISH = "en-GB";
    public static final String LOCALE_JAPANESE = "ja-JP";
    public static final String LOCALE_SPANISH = "es-ES";
    public static final String LOCALE_US_SPANISH = "es-US";
    public static final String LOCALE_FRENCH = "fr-FR";
    public static final String LOCALE_ITALY = "it-IT";
    public static final String LOCALE_CHINESE = "zh-CN";
    public static final String LOCALE_CANTONESE_HONGKONG = "zh-HK";
    public static final String LOCALE_TAIWANESE = "zh-TW";
    public static final String LOCALE_CANTONESE_GUANGDONG = "zh-SG";
    public static final String LOCALE_RUSSIAN = "ru-RU";
    public static final String LOCALE_GERMANY = "de-DE";
    public static final String LOCALE_BRAZIL_PORTUGUESE = "pt-BR";

    public static final String CONTACT_GROUP_ICE = "ICE";
    public static final String CONTACT_GROUP_FAVORITES = "Favorites";
    public static final String CONTACT_GROUP_MY_CONTACTS = "My Contacts";
    public static final String CONTACT_GROUP_NOT_ASSIGNED = "Not Assigned";
    public static final String CONTACT_GROUP_STARRED_IN_ANDROID = "Starred in Android";
    public static final String CONTACT_GROUP_CONTACTS = "Contacts";
    public static final String CONTACT_GROUP_FRIENDS = "Friends";
    public static final String CONTACT_GROUP_FAMILY = "Family";
    public static final String CONTACT_GROUP_COWORKERS = "Coworkers";

    /**
     * Both URIs are parsed once at class initialization and shared by every reader.
     */
    public static final Uri MYPLACE_CONTENT_URI_K = Uri.parse("content://com.samsung.android.internal.intelligence.useranalysis/place");
    public static final Uri BOOKMARKS_CONTENT_URI = Uri.parse("content://com.sec.android.app.sbrowser.browser/bookmarks");

    public static final int LOG_LEVEL_1 = 1;
    public static final int LOG_LEVEL_2 = 2;
    public static final int LOG_LEVEL_3 = 3;
    public static final int LOG_LEVEL_4 = 4;
    public static final int LOG_LEVEL_5 = 5;

    public static final String TRIGGER_IP = "trigger_ip";
    public static final String TRIGGER_LOCALE = "trigger_locale";
    public static final String TRIGGER_PORT = "trigger_port";

    /**
     * USE_TLS and CERT_PATH are not final, so any code can reassign them at run time. Readers see
     * whatever value was set last. CERT_PATH_ZN is fixed.
     */
    public static boolean USE_TLS = true;
    public static String CERT_PATH = "/system/etc/security/cacerts/399e7759.0";
    public static final String CERT_PATH_ZN = "/system/etc/security/cacerts/00673b5b.0";

    public static final String GEAR_APP_SYNC = "gear.app.sync";

    static final String GEAR_APP_PROVIDER_NAME = "com.samsung.accessory.saproviders.sasvoice.util.SASVoiceNativeAppProvider";
    static final String GEAR_DB_URL = "content://" + GEAR_APP_PROVIDER_NAME + "/NativeAppTable";

    public static final Uri GEAR_APP_TABLE_CONTENT_URI = Uri.parse(GEAR_DB_URL);

    public static final String IP = "voice-dev-server.example";
    public static final String CN2_SERVER_HOST_IP = "voice-server-cn.example";

    /**
     * 443 is the standard TLS port, matching the default USE_TLS of true.
     */
    public static final int PORT = 443;
    public static final String GEAR_APP_COLUMN_NAME = "app_name";
    public static final String GEAR_APP_COLUMN_INTENT = "intent";

}
