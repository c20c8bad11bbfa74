/*
 * Robolectric tests for the data layer and the favorites load: RadioDataSource's favorites and
 * versions tables, the missed push mark, the download timeout, the favorites order and the names
 * Contacts derives. The first test drives FavoritesAsyncTask against the Host server and then
 * against a throwaway HttpServer on the same port. That is why it restarts the Host server at the
 * end.
 */
package org.sysalio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sysalio.radioapp.asynctask.FavoritesAsyncTask;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.Contacts;
import org.sysalio.radioapp.model.Song;
import org.sysalio.radioapp.model.SongComparatorByUpdateDateDesc;

/** The rules the favorites, the stored versions and the contact names rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test opens and closes its own data
     * source.
     */
    private final RadioDataSource db = new RadioDataSource(app);

    /**
     * The favorite id is id and the song id is 10 + id, so favorite(7, ...) has favorite id "7"
     * and song id 17.
     */
    private static Song favorite(int id, String artist, String title, String updated) {
        Song s = new Song(artist, title, Integer.toString(id), updated);
        s.setSongId(10 + id);
        s.setImageUrl("http://127.0.0.1:18089/img/art-" + id + ".png");
        return s;
    }

    /**
     * Null when the versions table has no Favorites row.
     */
    private String version() {
        return db.getVersion(VersionType.Favorites) == null ? null : db.getVersion(VersionType.Favorites).getValue();
    }

    @Test
    public void favoritesTaskTakesRadioDbOnSameVersionElseTheServersAnswer() throws Exception {
        Host host = new Host();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("35" + System.nanoTime());
        db.open();
        // Storing the server's own version next to one local favorite makes the first load answer
        // with the stored row.
        db.insertVersion(VersionType.Favorites, String.valueOf(Host.server.favoritesVersion()));
        db.insertFavorite(favorite(7, "COPPER FOXES", "NORTHBOUND", "2024-05-01 10:00:00"));
        HttpServer empty = null;
        try {
            host.start();
            assertTrue(host.runUntil(() -> PlayerActivity.myFavoritesDownloaded, 10000));
            assertEquals(List.of(favorite(7, "COPPER FOXES", "NORTHBOUND", "2024-05-01 10:00:00")), PlayerActivity.myFavorites);

            // An empty answer keeps the stored favorites and records the server's version.
            Host.server.stop();
            // Takes over the port the Host server left free. A length of -1 makes every answer a
            // 200 with no body.
            empty = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.PORT), 0);
            empty.createContext("/", ex -> {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            empty.start();
            // A stale stored version makes the task ask the server instead of using the table.
            db.updateVersion(VersionType.Favorites, "0");
            new FavoritesAsyncTask(host.player).execute();
            String server = host.player.streamsResponse.getFavoritesVersion();
            // Passes once the stored version equals the version the stream list reports.
            assertTrue(host.runUntil(() -> server.equals(version()), 10000));
            assertEquals(1, db.getAllFavorites().size());

            // An element Gson cannot parse fails the load.
            empty.removeContext("/");
            empty.createContext("/", ex -> {
                // The text in last_updated cannot be read as a date.
                byte[] bad = "[{\"id\":\"9\",\"last_updated\":\"yesterday\"}]".getBytes();
                ex.sendResponseHeaders(200, bad.length);
                ex.getResponseBody().write(bad);
                ex.close();
            });
            db.updateVersion(VersionType.Favorites, "0");
            FavoritesAsyncTask unparsable = new FavoritesAsyncTask(host.player);
            unparsable.execute();
            assertFalse(unparsable.get(10, TimeUnit.SECONDS));

            // No answer at all keeps both and leaves the favorites not loaded.
            db.insertFavorite(favorite(7, "COPPER FOXES", "NORTHBOUND", "2024-05-01 10:00:00"));
            // With nothing listening on the port, the connection itself fails.
            empty.stop(0);
            db.updateVersion(VersionType.Favorites, "0");
            new FavoritesAsyncTask(host.player).execute();
            assertTrue(host.runUntil(() -> !PlayerActivity.myFavoritesDownloaded, 10000));
            assertEquals("0", version());
            assertEquals(1, db.getAllFavorites().size());
        } finally {
            if (empty != null) {
                empty.stop(0);
            }
            host.close();
            db.close();
            Host.startServer();
        }
    }

    @Test
    public void downloadGivesUpOnAStalledServer() throws Exception {
        // With a backlog of 1 on loopback, the connection is queued but never accepted or
        // answered, so download must time out and return null. Running it on another thread lets
        // the 10-second get fail the test instead of hanging it.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/api/streams";
            Future<String> body = Executors.newSingleThreadExecutor().submit(
                    () -> new kDataDownloader(null, null, url).download(true, app));
            assertNull(body.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void favoritesTableKeepsOneRowPerSongAndRemovesById() {
        db.open();
        Song a = favorite(1, "Lena Orbis", "Glass Garden", "2024-05-01 10:00:00");
        db.insertFavorite(a);
        db.insertFavorite(favorite(2, "Sava Drift", "Open Window", "2024-05-02 10:00:00"));
        // Artist and title come back upper-cased; every other field comes back unchanged.
        Song back = db.getAllFavorites().get(0);
        assertEquals(Arrays.asList("1", "11", a.getImageUrl(), "LENA ORBIS", "GLASS GARDEN", a.getLastUpdatedTime()),
                Arrays.asList(back.getFavoriteId(), back.getSongId(), back.getImageUrl(), back.getArtist(),
                        back.getTitle(), back.getLastUpdatedTime()));

        // The same song in other letter case still leaves two rows, and id 3 takes the place of id
        // 1, as the checks below show.
        db.insertFavorite(favorite(3, "lena orbis", "glass garden", "2024-05-03 10:00:00"));
        assertEquals(2, db.getAllFavorites().size());
        // Deletion goes by favorite id alone, so favorite 2 is removed although its artist and
        // title differ.
        db.deleteFavorite(favorite(2, "any", "other", "2024-05-03 10:00:00"));
        assertEquals(1, db.getAllFavorites().size());
        assertEquals("3", db.getAllFavorites().get(0).getFavoriteId());
        db.deleteAllFavorites();
        assertTrue(db.getAllFavorites().isEmpty());
        db.close();
    }

    @Test
    public void versionsAndTheMissedPushMark() {
        db.open();
        assertNull(version());
        // Updating a missing row creates none, and a second insert keeps the first value.
        db.updateVersion(VersionType.Favorites, "5");
        assertNull(version());
        db.insertVersion(VersionType.Favorites, "5");
        db.insertVersion(VersionType.Favorites, "6");
        assertEquals("5", version());
        db.updateVersion(VersionType.Favorites, "7");
        assertEquals("7", version());
        assertNull(db.getVersion(VersionType.Branding));

        // Saving with true stores the id and false leaves it as it is. True again, with a mark
        // already stored, removes the row. The Favorites row stays "7" throughout.
        VersionType missed = VersionType.NotReceivedPushNotificationId;
        db.saveNotReceivedNotificationCallState(missed, 3, true);
        assertEquals("3", db.getVersion(missed).getValue());
        db.saveNotReceivedNotificationCallState(missed, 4, false);
        assertEquals("3", db.getVersion(missed).getValue());
        db.saveNotReceivedNotificationCallState(missed, 4, true);
        assertNull(db.getVersion(missed));
        assertEquals("7", version());
        db.close();
    }

    @Test
    public void favoritesNewestFirstAndContactNames() {
        Song older = favorite(1, "A", "One", "2024-05-01 10:00:00");
        Song newest = favorite(2, "B", "Two", "2024-05-03 09:00:00");
        // Being one second later than older is enough to sort it first.
        Song middle = favorite(3, "C", "Three", "2024-05-01 10:00:01");
        List<Song> songs = new ArrayList<>(List.of(older, newest, middle));
        Collections.sort(songs, new SongComparatorByUpdateDateDesc());
        assertEquals(List.of(newest, middle, older), songs);

        assertEquals("Sysalio Radio", new Contacts("", "", "", "", "https://www.facebook.com/Sysalio%20Radio").getFacebookName());
        assertEquals("page", new Contacts("", "", "", "", "http://facebook.com/page").getFacebookName());
        assertEquals("", new Contacts("", "", "", "", null).getFacebookName());
        assertEquals("127.0.0.1:18089", new Contacts("", "", "", "", "").getSiteName(app));
    }
}
