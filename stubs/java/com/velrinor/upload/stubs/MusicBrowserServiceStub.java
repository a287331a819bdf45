package com.velrinor.upload.stubs;

import android.media.MediaDescription;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.service.media.MediaBrowserService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the music app's media browser service (the one MediaBrowserUtil binds): its root
 * "Playlists" lists each playlist as a browsable item "playlist/ID" titled with its name, and
 * each playlist lists its songs.
 */
public class MusicBrowserServiceStub extends MediaBrowserService {

    public static final String ROOT = "Playlists";

    private final LinkedHashMap<Long, String> names = new LinkedHashMap<>();
    private final LinkedHashMap<Long, List<String>> songs = new LinkedHashMap<>();
    private MediaSession session;

    /** Adds or replaces a playlist of the music app. */
    public void putPlaylist(long id, String name, String... songTitles) {
        names.put(id, name);
        songs.put(id, List.of(songTitles));
        notifyChildrenChanged(ROOT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSession(this, "MusicBrowserServiceStub");
        setSessionToken(session.getSessionToken());
    }

    @Override
    public void onDestroy() {
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        List<MediaItem> items = new ArrayList<>();
        if (ROOT.equals(parentId)) {
            for (Long id : names.keySet()) {
                items.add(item("playlist/" + id, names.get(id), MediaItem.FLAG_BROWSABLE));
            }
        } else if (parentId.startsWith("playlist/")
                && songs.containsKey(Long.parseLong(parentId.substring(9)))) {
            List<String> titles = songs.get(Long.parseLong(parentId.substring(9)));
            for (int i = 0; i < titles.size(); i++) {
                items.add(item(parentId + "/song/" + i, titles.get(i), MediaItem.FLAG_PLAYABLE));
            }
        } else {
            items = null;
        }
        result.sendResult(items);
    }

    private static MediaItem item(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescription.Builder().setMediaId(mediaId).setTitle(title)
                .build(), flags);
    }
}
