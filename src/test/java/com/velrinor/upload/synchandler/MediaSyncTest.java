/*
 * Runs the app's media upload, sync type 2, against MediaStoreStub registered for the authority
 * media. It covers the first upload when the app becomes active, changes picked up through scanner
 * broadcasts and a playlist observer, and a bound music-app media browser as a source of
 * playlists. summary reduces each server document to "type=name", so a whole upload compares as
 * one set. awaitStatus also waits for PLMSyncManager's action to move off 2, so no test changes
 * data while the media upload is still running.
 */
package com.velrinor.upload.synchandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;

import com.velrinor.upload.AppHarness;
import com.velrinor.upload.PLMSyncManager;
import com.velrinor.upload.SyncMasterData;
import com.velrinor.upload.SyncResultData;
import com.velrinor.upload.database.UploadDataConstants;
import com.velrinor.upload.database.UploadDBManager;
import com.velrinor.upload.stubs.MediaStoreStub;
import com.velrinor.upload.stubs.MusicBrowserServiceStub;
import com.velrinor.upload.util.MediaBrowserUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {

    private static final Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    private AppHarness h;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        resolver = h.app.getContentResolver();
        // The provider is registered before any test inserts songs through resolver.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void musicIsUploadedAndScannedChangesFollow() throws Exception {
        // The arguments are title, artist id, artist, album id, album, genre id and genre; both
        // songs share genre 1, Jazz.
        long one = song("One", 1, "Ann", 1, "First", 1, "Jazz");
        song("Two", 2, "Bob", 5000000000L, "Second", 1, "Jazz");
        playlist("Mix", one);
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        // Eight documents are expected: two songs, two artists, two albums, one shared genre and
        // one playlist.
        List<JSONObject> docs = h.awaitServerDocs(2, 8);
        assertEquals(Set.of("audio=One", "audio=Two", "audio artist=Ann", "audio artist=Bob",
                "audio album=First", "audio album=Second", "audio genre=Jazz", "audio playlist=Mix/1"),
                summary(docs));
        // the songs' and albums' references name the uploaded artists, albums (one id beyond
        // 32 bits) and genres
        Set<String> ids = new HashSet<>();
        // Every uploaded _id is gathered first so that each reference can be looked up in the set.
        docs.forEach(doc -> ids.add(doc.optString("_id")));
        for (JSONObject doc : docs) {
            for (String ref : new String[] {"artist_id", "album_id", "genre_id"}) {
                // optString with a null default lets documents that lack this reference pass the
                // check.
                String id = doc.getJSONObject("meta_data").optString(ref, null);
                assertTrue(doc + " " + ref, id == null || ids.contains(id));
            }
        }
        // The first upload must be recorded as SUCCESS before the changes below are made.
        awaitStatus(SyncResultData.SUCCESS);

        // Deleting One also drops its membership of Mix, so the playlist will show 0 songs. Ann
        // and First disappear too, since no other song uses them.
        resolver.delete(SONGS, "_id = ?", new String[] {String.valueOf(one)});
        // Three brings in a new artist Cy, album Third and genre 2, Rock.
        song("Three", 3, "Cy", 3, "Third", 2, "Rock");
        // Without the system's file:///sdcard data: Robolectric registers manifest receivers with
        // their actions only (the filter's <data android:scheme="file"/> is dropped), so an intent
        // with data would reach no receiver.
        h.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED));
        h.idle();
        Thread.sleep(1000);
        // The scanner's start alone leaves the status at SUCCESS; the changes are only picked up
        // when the scan finishes.
        assertEquals(SyncResultData.SUCCESS, status());
        h.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        awaitStatus(SyncResultData.NOT_SYNCED);
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        // Nine documents are expected: Two and Three, their artists and albums, both genres and
        // the emptied Mix.
        Set<String> expected = Set.of("audio=Two", "audio=Three", "audio artist=Bob", "audio artist=Cy",
                "audio album=Second", "audio album=Third", "audio genre=Jazz", "audio genre=Rock",
                "audio playlist=Mix/0");
        // The comparison is set equality, so any leftover document for One, Ann or First keeps the
        // wait going.
        h.await("the scanned changes on the server", () -> expected.equals(summary(h.serverDocs(2))));
    }

    @Test
    public void aChangedPlaylistFollowsTenSecondsLater() throws Exception {
        long one = song("One", 1, "Ann", 1, "First", 1, "Jazz");
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        // Four documents are expected: the song, its artist, its album and its genre.
        h.awaitServerDocs(2, 4);
        awaitStatus(SyncResultData.SUCCESS);

        playlist("Road", one);
        // The observer's ten-second delay is idled through before the status is checked.
        h.idleFor(Duration.ofSeconds(10));
        awaitStatus(SyncResultData.NOT_SYNCED);
        // Before any upload, the app's local composite table already holds the new playlist: Road,
        // with one song. This call passes the selection, then the projection, then the selection
        // arguments.
        try (Cursor c = UploadDBManager.getInstance().queryInAudioCompositeTable(
                "type = ?", new String[] {"name", "playlist_songs_count"}, new String[] {"4"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Road", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        h.send(UploadDataConstants.PLM_TRIGGER_SYNC);
        // The check uses contains rather than equals, so only the new playlist is checked.
        h.await("the playlist on the server",
                () -> summary(h.serverDocs(2)).contains("audio playlist=Road/1"));
    }

    @Test
    public void theMusicAppsPlaylistsAreUploadedAsPlaylists() throws Exception {
        PackageInfo music = new PackageInfo();
        music.packageName = MediaBrowserUtil.SAMSUNG_MUSIC_CHN_PKG;
        // The package is installed so that the app finds the music app present.
        shadowOf(h.app.getPackageManager()).installPackage(music);
        // create() runs onCreate, which creates a MediaSession and sets its token on the service.
        MusicBrowserServiceStub browser = Robolectric.buildService(MusicBrowserServiceStub.class).create().get();
        // Playlist 7, Road, has three songs; playlist 9, Calm, has one.
        browser.putPlaylist(7, "Road", "a", "b", "c");
        browser.putPlaylist(9, "Calm", "x");
        ComponentName name = new ComponentName(MediaBrowserUtil.SAMSUNG_MUSIC_CHN_PKG,
                "com.samsung.android.app.music.service.browser.PlayerMediaBrowserService");
        // Binding with this intent and component gives the app the binder that browser.onBind
        // returns.
        shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name), name,
                browser.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        long one = song("One", 1, "Ann", 1, "First", 1, "Jazz");
        // This MediaStore playlist must not reach the server: the expected set below holds only
        // the music app's two playlists.
        playlist("Store list", one);

        // the service is up (and the music app's browser connected) before the app is active
        h.startService();
        // idle() runs the pending work of the service start before the app becomes active.
        h.idle();
        h.acceptTerms();
        h.send(UploadDataConstants.PLM_APP_ACTIVE);
        assertEquals(Set.of("audio=One", "audio artist=Ann", "audio album=First", "audio genre=Jazz",
                "audio playlist=Road/3", "audio playlist=Calm/1"), summary(h.awaitServerDocs(2, 6)));
        assertTrue(MediaBrowserUtil.isConnected());
        MediaBrowserUtil.disableMediaService();
        assertFalse(MediaBrowserUtil.isConnected());
    }

    private long song(String title, long artistId, String artist, long albumId, String album,
            long genreId, String genre) {
        ContentValues values = new ContentValues();
        // Every value is stored as text through String.valueOf, and every song gets the same
        // date_added.
        Object[] columns = {"title", title, "_display_name", title + ".mp3", "date_added", 1700000000L,
                "artist_id", artistId, "artist", artist, "album_id", albumId, "album", album,
                "genre_id", genreId, "genre_name", genre};
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        // The song id is the last segment of the Uri the provider returns.
        return Long.parseLong(resolver.insert(SONGS, values).getLastPathSegment());
    }

    private void playlist(String name, long song) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = Long.parseLong(resolver.insert(PLAYLISTS, values).getLastPathSegment());
        values = new ContentValues();
        values.put("audio_id", song);
        // The members Uri carries the playlist id, and the song goes in by its audio_id.
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
    }

    /** Each document as "type=name", a playlist with "/songs_count". */
    private static Set<String> summary(List<JSONObject> docs) {
        // A set, so two documents with the same type and name count as one.
        Set<String> out = new HashSet<>();
        for (JSONObject doc : docs) {
            JSONObject meta = doc.optJSONObject("meta_data");
            // name is used first, then title; only when both are missing, as for playlists here,
            // is displayname/songs_count used, which gives for example Mix/1.
            out.add(doc.optString("type") + "=" + meta.optString("name", meta.optString("title",
                    meta.optString("displayname") + "/" + meta.optInt("songs_count"))));
        }
        return out;
    }

    private int status() {
        SyncMasterData smd = UploadDBManager.getInstance().getSyncTableEntry(2);
        // Gives -1 when the media entry is missing.
        return smd == null ? -1 : smd.syncStatus;
    }

    /** Waits for the media sync status, and for the worker to have left the media upload. */
    private void awaitStatus(int status) {
        h.await("media sync status " + status,
                () -> status() == status && PLMSyncManager.getInstance().getSyncAction() != 2);
    }
}
