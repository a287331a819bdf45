/*
 * Finds the playlists that another app's media browser service exposes, and keeps each playlist's
 * name, id and song count in one static map. enableMediaService points a MediaBrowser at the
 * service in SAMSUNG_MUSIC_CHN_PKG and starts connecting. On connection, the root id is
 * subscribed. Each browsable child with a positive numeric id is stored and subscribed in turn,
 * and that child's own load records its song count. All state is static and shared, so callers
 * read the map through getPlaylistInfo or the per-id getters once loading has run, and
 * disableMediaService tears the browser down.
 */
package com.velrinor.upload.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.browse.MediaBrowser;

import com.velrinor.upload.database.MediaPlaylistInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaBrowserUtil {

    private static final String TAG = MediaBrowserUtil.class.getSimpleName();

    public static final String PLAYLIST_GOOGLE_ROOT = "com.google.android.music.generic/root/playlist";
    public static final String PLAYLIST_SAMSUNG_MUSIC_CHN_ROOT = "Playlists";

    public static final String GOOGLE_MUSIC_PKG = "com.google.android.music";
    public static final String SAMSUNG_MUSIC_PKG = "com.sec.android.app.music";
    public static final String SAMSUNG_MUSIC_CHN_PKG = "com.samsung.android.app.music.chn";

    private static final String GOOGLE_MUSIC_SERVICE_CLASS = "com.google.android.music.browse.MediaBrowserService";
    private static final String SAMSUNG_MUSIC_SERVICE_CLASS = "com.samsung.android.app.music.service.browser.PlayerMediaBrowserService";

    private static MediaBrowser mMediaBrowser;
    private static MediaBrowserSubscriptionCallback mSubscribeCallback;
    private static MediaBrowserConnectionCallback mConnectionCallbacks;
    /**
     * Only the connection callbacks set this to connected; enable and disable reset it, and
     * isConnected reads it.
     */
    private static int connectionState = ConnectionConstants.STATE_DISCONNECTED;
    /**
     * Keyed by the full media id, such as "a/42". Neither enable nor disable clears it, so entries
     * from an earlier connection remain.
     */
    private static HashMap<String, MediaPlaylistInfo> playlistMap = new HashMap<>();

    static class ConnectionConstants {
        static int STATE_DISCONNECTED = 0;
        static int STATE_CONNECTED = 1;
    }

    private static class MediaBrowserConnectionCallback extends MediaBrowser.ConnectionCallback {

        @Override
        public void onConnected() {
            PlmLog.info(TAG, "Browser connection successful");
            connectionState = ConnectionConstants.STATE_CONNECTED;
            try {
                // Failures here are only logged, so the state stays connected even if the root
                // subscription was refused.
                mMediaBrowser.subscribe(PLAYLIST_SAMSUNG_MUSIC_CHN_ROOT, mSubscribeCallback);
            } catch(IllegalArgumentException iae){
                PlmLog.info(TAG, "IllegalArgumentException ==> "+iae.getMessage());
            }catch (NullPointerException npe){
                PlmLog.info(TAG, "NullPointerException ==> "+npe.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended() {
            connectionState = ConnectionConstants.STATE_DISCONNECTED;
            PlmLog.info( TAG, "Browser connection suspended");
        }

        @Override
        public void onConnectionFailed() {
            connectionState = ConnectionConstants.STATE_DISCONNECTED;
            PlmLog.info(TAG, "Browser connection failed");
        }

    }

    private static class MediaBrowserSubscriptionCallback extends MediaBrowser.SubscriptionCallback {

        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {

            PlmLog.info(TAG, "onChildrenLoaded : " + children.size()+" : parent ID : "+parentId);

            // One callback serves both the root and each playlist. A key already in the map means
            // these children are a playlist's own songs; otherwise they are the root's playlist
            // entries.
            MediaPlaylistInfo playlistInfo = playlistMap.get(parentId);

            if(playlistInfo != null){
                playlistInfo.setPlaylistSongCount(children.size());
                // Unsubscribing after the first load means the count is taken once per playlist.
                mMediaBrowser.unsubscribe(parentId);
            } else {
                for (int i = 0; i < children.size(); i++) {
                    MediaBrowser.MediaItem mediaItem = children.get(i);
                    if (mediaItem.getMediaId().contains("/")) {
                        // A media id "a/42" splits into ["a", "42"], giving id 42. A non-numeric
                        // second segment makes parseLong throw NumberFormatException out of this
                        // callback.
                        Long mediaID = Long.parseLong(mediaItem.getMediaId().split("/")[1]);
                        // Only browsable items with an id above zero count as playlists, so an id
                        // of 0 is skipped.
                        if (mediaItem.isBrowsable() && mediaID > 0) {
                            MediaPlaylistInfo playlistInfoLocal = new MediaPlaylistInfo();
                            playlistInfoLocal.setPlaylistName(mediaItem.getDescription().getTitle().toString());
                            playlistInfoLocal.setPlaylistId(mediaID);
                            // The entry is stored before subscribing, so the lookup above finds it
                            // when this child's songs arrive.
                            playlistMap.put(mediaItem.getMediaId(), playlistInfoLocal);
                            subscribeForChild(mediaItem.getMediaId());
                        }
                    }
                }
            }
        }
    }

    public static void enableMediaService(Context ctx) {
        PlmLog.info(TAG, "Enabling service");

        // A connected browser drops its root subscription before disconnecting.
        if(mMediaBrowser!=null && mMediaBrowser.isConnected()) {
            mMediaBrowser.unsubscribe(PLAYLIST_SAMSUNG_MUSIC_CHN_ROOT);
            mMediaBrowser.disconnect();
            mMediaBrowser = null;

        } else if (mMediaBrowser != null) {
            // A browser still connecting, or one that failed, is released before it is replaced.
            mMediaBrowser.disconnect();
        }

        // New callbacks are made for each browser and are set before connect, so onConnected
        // already sees mSubscribeCallback.
        mConnectionCallbacks = new MediaBrowserConnectionCallback();

        mMediaBrowser = new MediaBrowser(
                ctx,
                new ComponentName(
                        SAMSUNG_MUSIC_CHN_PKG,
                        SAMSUNG_MUSIC_SERVICE_CLASS),
                mConnectionCallbacks,
                null
        );

        mSubscribeCallback = new MediaBrowserSubscriptionCallback();
        // The state stays disconnected until onConnected reports success.
        connectionState = ConnectionConstants.STATE_DISCONNECTED;

        // MediaBrowser.connect is asynchronous; the outcome arrives only through the connection
        // callbacks.
        if(mMediaBrowser!=null)
            mMediaBrowser.connect();
    }

    public static void disableMediaService() {
        PlmLog.info(TAG, "Disabling service");
        if(mMediaBrowser!=null)
            mMediaBrowser.disconnect();
        mMediaBrowser = null;
        mConnectionCallbacks = null;
        mSubscribeCallback = null;
        connectionState = ConnectionConstants.STATE_DISCONNECTED;
    }

    /**
     * Uses the current browser and the shared callback, so it needs enableMediaService to have run
     * first.
     */
    private static void subscribeForChild(String mediaId){
        mMediaBrowser.subscribe(mediaId,mSubscribeCallback);
    }

    public static boolean isConnected() {
        return connectionState == ConnectionConstants.STATE_CONNECTED;
    }

    /**
     * Logs one "key : name :: count" line per entry, then returns the live map itself, not a copy.
     */
    public static HashMap<String, MediaPlaylistInfo> getPlaylistInfo(){

        StringBuilder info = new StringBuilder();
        for (Map.Entry<String, MediaPlaylistInfo> entry: playlistMap.entrySet()){
            info.append( entry.getKey() + " : " +entry.getValue().getPlaylistName()+" :: "+entry.getValue().getPlaylistSongCount()+"\n");
        }

        PlmLog.debug(TAG, "Playlists fetched\n: "+info.toString());

        return playlistMap;
    }

    /**
     * These getters look up by full media id. An unknown id gives null from the map, so the call
     * throws NullPointerException.
     */
    public static String getPlaylistName(String id){
        return playlistMap.get(id).getPlaylistName();
    }

    public static int getSongCount(String id){
        return playlistMap.get(id).getPlaylistSongCount();
    }

    public static Long getPlaylistId(String id){
        return playlistMap.get(id).getPlaylistId();
    }

    /**
     * Asks PackageManager for the package; NameNotFoundException means it is not installed, giving
     * false.
     */
    public static boolean isChineseMusicPackage(Context context){
        boolean result;
        try {
            context.getPackageManager().getPackageInfo(SAMSUNG_MUSIC_CHN_PKG, PackageManager.GET_ACTIVITIES);
            result = true;
        }catch (PackageManager.NameNotFoundException e) {
            PlmLog.info(TAG, "Default package not installed");
            result = false;
        }

        return result;
    }


}
