/*
 * Runs the player's side-menu screens and song buttons through the real views under Robolectric.
 * Each test starts the app through Host, clicks or touches views, and waits with runUntil for
 * loads that run off the main thread. It checks the result against the server's own API answers,
 * its recorded favorites and thumbs, the toasts and the intents the host recorded. Several tests
 * stop the server partway through; close restarts it for the next test, and failsWithoutServer
 * restarts it at once so the rest of the test can load.
 */
package org.sysalio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makemyradio.radioappcore.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.enums.VersionType;

import station.StationServer;

/** The jobs of the side menu's screens and the song buttons, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    private Host host;
    /**
     * Reassigned from host.player when the player is recreated, since the old activity is no
     * longer shown.
     */
    private PlayerActivity player;
    /** A device id of its own for each test, so the server holds no favorites of other tests. */
    private final String udid = "35" + System.nanoTime();

    @Before
    public void start() {
        host = new Host();
        // Set before the app starts, so every request it sends carries this test's id.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setDeviceId(udid);
    }

    @After
    public void close() {
        host.close();
        // Brings back a server that a test stopped and left down.
        Host.startServer();
    }

    /** Opens the side menu with its button and touches the entry. */
    private void menu(int entry) {
        player.findViewById(R.id.btn_menu).performClick();
        // The entry is touched through Host.touch after the menu button is clicked.
        Host.touch(player.findViewById(entry));
    }

    private void toast(int res) {
        // String.valueOf turns a missing toast into "null" instead of throwing. The toast only has
        // to contain the resource text, not equal it.
        assertTrue(host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .contains(host.app.getString(res)), 10000));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        // Searches the whole window, so a view is found whichever screen is showing.
        return text(player.getWindow().getDecorView(), id);
    }

    private <T extends View> T view(int id) {
        // Waits up to 10 s but does not fail; it can return null, and the caller's use then fails.
        host.runUntil(() -> player.findViewById(id) != null, 10000);
        return player.findViewById(id);
    }

    private ListView favorites(int rows) {
        menu(R.id.favorites_ll_click);
        // Waits until the list has the given row count; if it never does, the caller's asserts
        // fail.
        host.runUntil(() -> player.findViewById(android.R.id.list) != null
                && ((ListView) player.findViewById(android.R.id.list)).getChildCount() == rows, 10000);
        return player.findViewById(android.R.id.list);
    }

    private int background(int id) {
        // The drawable resource the background came from, compared against R.drawable ids.
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private Intent started() {
        // Lets the main looper run so the start call is recorded before the last intent is read.
        host.run(50);
        return host.started.get(host.started.size() - 1);
    }

    private void startWithSong() {
        player = host.start();
        // Waits up to 20 s for a current song, which is when the like button becomes enabled.
        assertTrue(host.runUntil(() -> PlayerActivity.currentSong != null
                && player.findViewById(R.id.btn_like).isEnabled(), 20000));
    }

    /** Installs an app whose activity takes that intent, as the device would have it. */
    private void install(ComponentName activity, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        // The activity is added first, then the filter it answers, so intent resolution can find
        // it.
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, filter);
    }

    private int stored() {
        RadioDataSource db = new RadioDataSource(host.app);
        db.open();
        // Counts the favorites in the local database, not on the server.
        int n = db.getAllFavorites().size();
        db.close();
        return n;
    }

    @Test
    public void favoritesLoadListAndRemove() throws Exception {
        String like = "favorites?action=like&udid=" + udid + "&image=http://127.0.0.1:18089/img/art-11.png";
        // Both songs are liked on the server before the app starts, so the app must load them.
        Host.api(like + "&song_id=11&artist=LANTERNS&title=HARBOUR");
        // The pause gives the two likes different times; the list then shows the later one, TIDE,
        // first.
        Thread.sleep(1100);
        Host.api(like + "&song_id=12&artist=VALE&title=TIDE");
        player = host.start();
        ImageView likeButton = player.findViewById(R.id.btn_like);
        // Alpha 122 and a disabled button while favorites load; 255 once they have loaded.
        assertEquals(122, likeButton.getImageAlpha());
        assertFalse(likeButton.isEnabled());
        menu(R.id.favorites_ll_click);
        toast(R.string.loading_favorites_message);

        assertTrue(host.runUntil(likeButton::isEnabled, 10000));
        assertEquals(255, likeButton.getImageAlpha());
        RadioDataSource db = new RadioDataSource(host.app);
        db.open();
        // The stored Favorites version must match the server's favorites version.
        assertEquals(String.valueOf(Host.server.favoritesVersion()), db.getVersion(VersionType.Favorites).getValue());
        db.close();
        assertEquals(2, stored());
        ListView list = favorites(2);
        assertEquals("TIDE", text(list.getChildAt(0), R.id.tv_favorite_song));
        assertEquals("HARBOUR", text(list.getChildAt(1), R.id.tv_favorite_song));

        // Removing the first row (TIDE, song 12) must leave only "11" on the server and one row
        // locally.
        list.getChildAt(0).findViewById(R.id.remove_favorite_song).performClick();
        toast(R.string.remove_of_favorites);
        assertEquals(List.of("11"), Host.server.favorites(udid));
        assertEquals(1, stored());
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 5000));

        // A reference is kept so the stopped server's favorites can still be read.
        StationServer down = Host.server;
        down.stop();
        list.getChildAt(0).findViewById(R.id.remove_favorite_song).performClick();
        toast(R.string.not_remove_of_favorites);
        // A failed removal changes neither the server, the local table nor the list.
        assertEquals(List.of("11"), down.favorites(udid));
        assertEquals(1, stored());
        assertEquals("HARBOUR", text(list.getChildAt(0), R.id.tv_favorite_song));
    }

    @Test
    public void likeTheSong() throws Exception {
        startWithSong();
        // With no favorites, the list shows one row whose artist field holds the no_favorites
        // text.
        assertEquals(host.app.getString(R.string.no_favorites), text(favorites(1).getChildAt(0), R.id.tv_favorite_artist));
        // Clicking the logo leaves the screen for the player.
        player.findViewById(R.id.bgr_logo).performClick();

        Host.server.stop();
        // Waits for the like button again, since the player's views are shown anew.
        view(R.id.btn_like).performClick();
        toast(R.string.not_added_to_favorites);
        assertFalse(player.findViewById(R.id.btn_like).isSelected());
        Host.startServer();

        String title = shown(R.id.current_song_title);
        player.findViewById(R.id.btn_like).performClick();
        toast(R.string.added_to_favorites);
        assertTrue(player.findViewById(R.id.btn_like).isSelected());
        // The server's favorites list must start with the liked title.
        assertEquals(title, new JSONArray(Host.api("favorites?action=list&udid=" + udid)).getJSONObject(0).getString("title"));
        // The current button is kept so the next wait can require a different view.
        View liked = player.findViewById(R.id.btn_like);
        assertEquals(title, text(favorites(1).getChildAt(0), R.id.tv_favorite_song));
        player.findViewById(R.id.bgr_logo).performClick();
        // After returning to the player, the like button is a new view that is still selected, so
        // the liked state is applied again when the view is rebuilt.
        assertTrue(host.runUntil(() -> player.findViewById(R.id.btn_like) != null
                && player.findViewById(R.id.btn_like) != liked && player.findViewById(R.id.btn_like).isSelected(), 5000));
    }

    /** A new language recreates the player; its buttons still work. */
    @Test
    public void buttonsWorkInARecreatedPlayer() {
        startWithSong();
        // The locale qualifier recreates the activity; the player must be read again from the
        // host.
        host.changeConfiguration("+fr");
        player = host.player;
        host.run(500);
        player.findViewById(R.id.btn_thumbup).performClick();
        assertEquals(R.drawable.thumbup_clicked, background(R.id.btn_thumbup));
    }

    @Test
    public void thumbsUpAndDown() throws Exception {
        startWithSong();
        String id = PlayerActivity.currentSong.getSongId();
        player.findViewById(R.id.btn_thumbup).performClick();
        // The server records a vote as udid:songId:direction.
        assertTrue(host.runUntil(() -> Host.server.thumbs().contains(udid + ":" + id + ":up"), 5000));
        assertEquals(R.drawable.thumbup_clicked, background(R.id.btn_thumbup));
        assertEquals(R.drawable.thumbdown, background(R.id.btn_thumbdown));
        player.findViewById(R.id.btn_thumbdown).performClick();
        assertTrue(host.runUntil(() -> Host.server.thumbs().contains(udid + ":" + id + ":down"), 5000));
        // A thumbs-down clears the thumbs-up.
        assertEquals(R.drawable.thumbup, background(R.id.btn_thumbup));
        assertEquals(R.drawable.thumbdown_clicked, background(R.id.btn_thumbdown));

        // Once the server plays another song, the next metadata poll (15 s later) shows it.
        for (int i = 0; i < 80 && new JSONObject(Host.api("meta?playlist=main")).getString("id").equals(id); i++) {
            // Polls the server's metadata for up to 80 × 100 ms until it plays a song other than
            // the voted one.
            Thread.sleep(100);
        }
        String title = shown(R.id.current_song_title);
        // Advances the main looper by 15 seconds so the poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(host.runUntil(() -> !title.equals(shown(R.id.current_song_title)), 10000));
        // A new song shows both buttons unvoted.
        assertEquals(R.drawable.thumbup, background(R.id.btn_thumbup));
        assertEquals(R.drawable.thumbdown, background(R.id.btn_thumbdown));
    }

    @Test
    public void shareTheSong() throws Exception {
        startWithSong();
        ComponentName fb = new ComponentName("com.facebook.katana", "com.facebook.composer.ShareHandler");
        // Installs a share app that takes plain-text sends, so the first button targets it
        // directly.
        install(fb, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // The expected message: title - artist, the on_union text, then the app name.
        String message = shown(R.id.current_song_title) + " - " + shown(R.id.current_song_artist) + " "
                + host.app.getString(R.string.on_union) + " " + host.app.getString(R.string.app_name);

        player.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook).performClick();
        Intent sent = started();
        assertEquals(fb, sent.getComponent());
        // That app receives the share URL followed by the URL-encoded message.
        assertEquals(host.app.getString(R.string.FB_SHARE_URL) + URLEncoder.encode(message, "UTF-8"),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        player.findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_other).performClick();
        sent = started();
        // The other button opens a chooser; the message is in the wrapped intent.
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        assertEquals(message, ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scheduleOfToday() throws Exception {
        player = host.start();
        menu(R.id.schedule_ll_click);
        JSONArray shows = new JSONArray(Host.api("schedule"));
        ViewGroup rows = view(R.id.schedule_ll);
        assertEquals(shows.length(), rows.getChildCount());
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            View row = rows.getChildAt(i);
            // Each row must match the server's show in time, name and on-air colour.
            assertEquals(show.getString("time_start"), text(row, R.id.tv_schedule_time));
            assertEquals(show.getString("show"), text(row, R.id.tv_schedule_name));
            assertEquals(show.getBoolean("on_air"), host.app.getColor(R.color.on_air_color)
                    == ((TextView) row.findViewById(R.id.tv_schedule_name)).getCurrentTextColor());
        }

        // With the server down, the schedule opened again still shows the same number of rows.
        Host.server.stop();
        player.findViewById(R.id.bgr_logo).performClick();
        host.run(100);
        menu(R.id.schedule_ll_click);
        assertEquals(shows.length(), ((ViewGroup) view(R.id.schedule_ll)).getChildCount());

        player.findViewById(R.id.bgr_logo).performClick();
        // Once 31 minutes of looper time have passed, opening the schedule without the server
        // shows the connection toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        host.run(500);
        menu(R.id.schedule_ll_click);
        toast(R.string.alert_inet_connection_title);
    }

    /** The menu entry's load without the server says so. */
    private void failsWithoutServer(int entry) {
        Host.server.stop();
        menu(entry);
        toast(R.string.alert_inet_connection_title);
        Host.startServer();
    }

    @Test
    public void contactUs() throws Exception {
        player = host.start();
        failsWithoutServer(R.id.contacts_ll_click);

        menu(R.id.contacts_ll_click);
        JSONObject c = new JSONObject(Host.api("contacts"));
        String fb = c.getString("facebook");
        String site = host.app.getString(R.string.SITE_URL);
        // Each row holds the shown text, the expected action and the expected target. The social
        // link shows its decoded last path segment and the site shows its last segment.
        String[][] rows = {{c.getString("phone"), Intent.ACTION_DIAL, "tel:" + c.getString("phone")},
                {c.getString("email"), Intent.ACTION_CHOOSER, c.getString("email")},
                {URLDecoder.decode(fb.substring(fb.lastIndexOf('/') + 1), "UTF-8"), Intent.ACTION_VIEW, fb},
                {site.substring(site.lastIndexOf('/') + 1), Intent.ACTION_VIEW, site},
                {c.getString("marketing_email"), Intent.ACTION_CHOOSER, c.getString("marketing_email")}};
        ViewGroup list = view(R.id.contacts_ll);
        assertTrue(host.runUntil(() -> list.getChildCount() == 5, 5000));
        for (int i = 0; i < 5; i++) {
            assertEquals(rows[i][0], text(list.getChildAt(i), R.id.tv_contact));
            Host.touch(list.getChildAt(i));
            Intent sent = started();
            Intent mail = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(rows[i][1], sent.getAction());
            // For a chooser the target is the first address in the wrapped intent's EXTRA_EMAIL;
            // otherwise it is the intent's data.
            assertEquals(rows[i][2], mail == null ? sent.getDataString() : mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
    }

    @Test
    public void aboutPage() throws Exception {
        player = host.start();
        failsWithoutServer(R.id.info_ll_click);

        menu(R.id.info_ll_click);
        WebView web = view(R.id.vview);
        // The page is the server's about body wrapped between html_start and html_end, loaded as
        // data with a base URL.
        assertEquals(host.app.getString(R.string.html_start) + new JSONObject(Host.api("about")).getString("body")
                + host.app.getString(R.string.html_end), shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void liveTv() {
        player = host.start();
        // As on a device, starting an intent that no installed app takes fails.
        shadowOf(host.app).checkActivities(true);
        menu(R.id.live_tv_ll_click);
        // With no app taking the intent, a not-found toast is shown.
        toast(R.string.tv_player_not_founded);

        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        // An installed activity taking default-category http views makes the LIVE_TV_URL view
        // intent resolve.
        install(new ComponentName("org.example.tv", "org.example.tv.Player"), view);
        menu(R.id.live_tv_ll_click);
        Intent sent = started();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(host.app.getString(R.string.LIVE_TV_URL), sent.getDataString());
    }
}
