/*
 * Drives the whole app through Host, from launch to the player screen, against the station server
 * on Host.PORT, and checks what the user sees, hears and is notified of. Before each test a
 * default ProxySelector is installed that records every URL the app opens into opened. While down
 * says so, it sends those requests to an HTTP proxy address at port 9 on the loopback address,
 * which makes the network look down. After each test the app is closed, the old selector is
 * restored and the server is started again if a test stopped it. Helpers read views of the current
 * player, wait through host.runUntil and compare the app's state with the server's own answers.
 */
package org.sysalio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.makemyradio.radioappcore.R;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.StreamChannel;
import org.sysalio.radioapp.service.NotificationsService;

/** The player's jobs, each run from the app's start against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private static final String BASE = "http://127.0.0.1:" + Host.PORT;
    /**
     * A new Host per test resets the app's static state. player is set only by start().
     */
    private Host host;
    private PlayerActivity player;
    /** The device's network: every URL the app opens, in order; down while the supplier says so. */
    private final List<String> opened = new CopyOnWriteArrayList<>();
    /**
     * It is volatile because it is read on whichever thread opens a connection, while tests swap
     * it to take the network down and bring it back.
     */
    private volatile BooleanSupplier down = () -> false;
    /**
     * Holds the selector that was in place before the test, so close can restore it and later
     * tests open URLs directly.
     */
    private final ProxySelector system = ProxySelector.getDefault();

    @Before
    public void network() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                opened.add(uri.toString());
                return List.of(down.getAsBoolean() ? new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        host = new Host();
    }

    @After
    public void close() {
        // The app is closed before the selector is swapped back. startServer then starts a new
        // server only if a test stopped the old one and nothing listens.
        host.close();
        ProxySelector.setDefault(system);
        Host.startServer();
    }

    private void start() {
        player = host.start();
    }

    private <T extends View> T view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    private int image(int id) {
        // Returns the drawable resource id Robolectric recorded when the image was set from a
        // resource, so button states can be compared as R.drawable ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap bitmap(View v) {
        // ImageViews hold their bitmap as the drawable; other views, such as the channel button or
        // slideHolder, hold it as their background. Either one must be a BitmapDrawable, or the
        // cast fails.
        return ((BitmapDrawable) (v instanceof ImageView ? ((ImageView) v).getDrawable()
                : v.getBackground())).getBitmap();
    }

    private void await(BooleanSupplier done, long ms) {
        assertTrue(host.runUntil(done, ms));
    }

    private String[] streams() {
        // Only URLs containing /stream/ are counted, so the count tells how often audio was
        // opened; for example, it is 3 after play, stop, play and a regain of audio focus.
        return opened.stream().filter(u -> u.contains("/stream/")).toArray(String[]::new);
    }

    private String lastStream() {
        String[] s = streams();
        return s[s.length - 1];
    }

    /** The server's answer, fetched with the station's credential (first element of a list). */
    private static JSONObject api(String path) throws Exception {
        String body = Host.api(path);
        // An endpoint that answers with an array has its outer brackets stripped, so that a
        // one-element array parses as that object.
        return new JSONObject(body.startsWith("[") ? body.substring(1, body.length() - 1) : body);
    }

    /** The image of an entry the app picks by screen width. */
    private String byWidth(JSONObject entry) throws Exception {
        // Picks the same image the app picks: screens wider than 540 pixels use imageRetina,
        // others use image. For example, a 480-pixel-wide screen is compared against image.
        return entry.getString(player.getResources().getDisplayMetrics().widthPixels > 540
                ? "imageRetina" : "image");
    }

    private void key(int code) {
        // A press is sent as down then up, as a hardware key gives it; the 50 ms run lets whatever
        // the key posted take effect before the caller asserts.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.run(50);
    }

    private void play() {
        view(R.id.btn_playstop).performClick();
        // Waits for both isPlaying and the hidden loading indicator, so callers go on with the
        // stream already loaded.
        await(() -> player.isPlaying && view(R.id.iv_loading).getVisibility() == View.GONE, 10000);
    }

    /** Opens the channel list with the channel button and picks the channel of that row. */
    private AlertDialog pickChannel(int row) {
        View button = view(R.id.btn_channels);
        // The button is clicked only once it is both visible and enabled, which it is not until
        // the stream list is loaded.
        await(() -> button.getVisibility() == View.VISIBLE && button.isEnabled(), 10000);
        button.performClick();
        host.run(100);
        // The channel list is the newest AlertDialog. The one-second run after the row click lets
        // the switch of channel and stream happen.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(row);
        host.run(1000);
        return list;
    }

    private Notification mediaNotification() {
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            // The media notification is told apart from the others by having actions; null is
            // returned when none is posted.
            if (n.actions != null) {
                return n;
            }
        }
        return null;
    }

    private void networkBack() {
        host.networkBack();
        host.run(1500);
    }

    @Test
    public void splashLoadsStreamsAndBrandingThenOpensPlayer() throws Exception {
        start();
        assertEquals("Sysalio Radio", player.streamsResponse.getName());
        List<StreamChannel> channels = player.streamsResponse.getAllChannels();
        assertEquals("Sysalio Main", channels.get(0).getTitle());
        assertEquals("Sysalio Rock", channels.get(1).getTitle());
        RadioDataSource db = new RadioDataSource(host.app);
        db.open();
        assertEquals(byWidth(api("branding")), db.getVersion(VersionType.Branding).getValue());
        db.close();
        assertTrue(new File(host.app.getFilesDir(), "background.png").length() > 0);
        assertEquals(PlayerActivity.class.getName(), host.started.get(0).getComponent().getClassName());
        assertTrue(MainActivity.getInstance().isFinishing());
    }

    @Test
    public void playAndStop() {
        start();
        View play = view(R.id.btn_playstop);
        View loading = view(R.id.iv_loading);
        play.performClick();
        // The loading indicator shows on the click itself, before the looper runs at all.
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.run(100);
        assertTrue(player.isPlaying);
        assertEquals(R.drawable.btn_play_clicked, image(R.id.btn_playstop));
        ShadowAudioManager audio = shadowOf(host.app.getSystemService(AudioManager.class));
        // Playing asks for lasting audio focus with the player itself as listener, and stopping
        // abandons focus for that same listener.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertSame(player, audio.getLastAudioFocusRequest().listener);
        await(() -> loading.getVisibility() == View.GONE, 10000);
        assertEquals(BASE + "/stream/main-high.ogg", lastStream());

        play.performClick();
        host.run(100);
        assertFalse(player.isPlaying);
        assertEquals(R.drawable.btn_play_normal, image(R.id.btn_playstop));
        assertSame(player, audio.getLastAbandonedAudioFocusListener());

        play();
        // A transient loss stops playback, and the regain reopens the stream, seen as the third
        // /stream/ URL. A permanent loss then stops playback and resets the button.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> player.isPlaying && streams().length == 3, 5000);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying);
        assertEquals(R.drawable.btn_play_normal, image(R.id.btn_playstop));
    }

    @Test
    public void nowPlayingFromMetadataUrl() throws Exception {
        JSONObject before = api("meta?playlist=main");
        start();
        await(() -> !text(R.id.current_song_title).trim().isEmpty(), 10000);
        JSONObject after = api("meta?playlist=main");
        // The current song may change between the two api calls and the app's own request. The
        // shown title is therefore matched against both answers, and the answer it equals decides
        // the expected artist and image.
        JSONObject on = text(R.id.current_song_title).equals(
                before.getString("current_song").toUpperCase()) ? before : after;
        assertEquals(on.getString("current_song").toUpperCase(), text(R.id.current_song_title));
        assertEquals(on.getString("current_artist").toUpperCase(), text(R.id.current_song_artist));
        assertTrue(opened.contains(on.getString("image")));
        assertNotNull(PlayerActivity.currentSong.getImageBitmap());
        // The art shown must be the very bitmap the song holds, not a decoded copy.
        assertSame(PlayerActivity.currentSong.getImageBitmap(), bitmap(view(R.id.radio_music_art)));
    }

    @Test
    public void nowPlayingFromStreamHeader() {
        start();
        // Row 1 is the channel whose stream has metaAuto true, so its song comes from the Ogg
        // header rather than a metadata URL. After the stop click, the title is expected back at
        // the first song while isPlaying stays false.
        pickChannel(1);
        await(() -> text(R.id.current_song_title).equals("STEEL RAIN"), 10000);
        assertEquals("IRON ORCHARD", text(R.id.current_song_artist));
        await(() -> text(R.id.current_song_title).equals("LOUD SUMMER"), 10000);
        assertEquals("GRAVEL KINGS", text(R.id.current_song_artist));

        view(R.id.btn_playstop).performClick();
        await(() -> text(R.id.current_song_title).equals("STEEL RAIN"), 20000);
        assertFalse(player.isPlaying);
        assertEquals("IRON ORCHARD", text(R.id.current_song_artist));
    }

    @Test
    public void showOnAir() throws Exception {
        String before = api("onair").getString("show");
        start();
        // The field shows the station name until a show arrives. The show may change around
        // launch, so it must match the server's answer from either before or after.
        await(() -> !text(R.id.current_show).equals("Sysalio Radio"), 10000);
        String after = api("onair").getString("show");
        assertTrue(Arrays.asList(before, after).contains(text(R.id.current_show)));
    }

    @Test
    public void bannerShownOpensItsPageAndFlipsWithSongArt() throws Exception {
        // impressions counts, on the server, how often the banner was reported shown; a single
        // display must add exactly one.
        int impressions = Host.server.impressions("banner");
        start();
        ImageView banner = view(R.id.radio_banner);
        await(() -> player.bannerBitmap != null, 10000);
        host.run(100);
        assertSame(player.bannerBitmap, bitmap(banner));
        JSONObject served = api("banner");
        assertTrue(opened.contains(byWidth(served)));
        assertEquals(impressions + 1, Host.server.impressions("banner"));
        banner.performClick();
        host.run(50);
        // The banner click shows up as the newest intent Host recorded: an ACTION_VIEW on the
        // banner's clickTag.
        Intent page = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(served.getString("clickTag"), page.getDataString());

        ViewFlipper flipper = view(R.id.viewFlipper);
        // Each wait allows 13 seconds for the flipper to move to the next child, first back to 0
        // and then to 1.
        await(() -> flipper.getDisplayedChild() == 0, 13000);
        await(() -> flipper.getDisplayedChild() == 1, 13000);
    }

    @Test
    public void bannerWithoutLinkOpensNothing() throws Exception {
        // Builds a data folder of symbolic links to every fixture file, deleting old links first
        // so the test can run again. Only banner.json is replaced, by a copy without its clickTag
        // field, and the server is restarted on that folder. The finally block puts the server
        // back on its own data even when an assertion fails.
        Path given = Paths.get("stubs/station/data").toAbsolutePath();
        Path data = Files.createDirectories(Paths.get("target/station-nolink"));
        for (String name : given.toFile().list()) {
            Files.deleteIfExists(data.resolve(name));
            Files.createSymbolicLink(data.resolve(name), given.resolve(name));
        }
        Files.delete(data.resolve("banner.json"));
        Files.writeString(data.resolve("banner.json"), Files.readString(given.resolve("banner.json"))
                .replaceAll(", \"clickTag\": \"[^\"]*\"", ""));
        Host.restartServer(data.toString());
        try {
            start();
            await(() -> player.bannerBitmap != null, 10000);
            host.run(100);
            // With checkActivities(true), starting an activity that nothing resolves throws
            // instead of passing silently. The click must add no started intent.
            host.shadowApp.checkActivities(true);
            int before = host.started.size();
            view(R.id.radio_banner).performClick();
            host.run(50);
            assertEquals(before, host.started.size());
        } finally {
            Host.restartServer(null);
        }
    }

    @Test
    public void bannerChecksStopWhilePaused() throws Exception {
        start();
        PlayerFragment fragment = PlayerFragment.getInstance();
        Handler handler = ReflectionHelpers.getField(fragment, "mHandler");
        // The checker is run once by hand before onPause. Afterwards, the fragment's private
        // handler, read by reflection, must hold no pending call of it.
        fragment.mStatusCheckerBanner.run();
        fragment.onPause();
        Thread.sleep(500);
        assertFalse(handler.hasCallbacks(fragment.mStatusCheckerBanner));
    }

    @Test
    public void soundQualityChoiceIsKeptAndPlayed() {
        start();
        play();
        // The settings row is tapped with a touch event. The top activity is then the preference
        // screen, whose first row opens the quality dialog listing High and Low.
        Host.touch(view(R.id.settings_ll_click));
        host.run(100);
        ((PreferenceActivity) host.top).getListView().performItemClick(null, 0, 0);
        host.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("High", "Low"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        host.run(1500);
        // The pick is stored under pref_sound_quelity, and the player switches to the low stream
        // while it keeps playing.
        assertEquals("Low", PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("pref_sound_quelity", null));
        assertEquals(BASE + "/stream/main-low.ogg", lastStream());
        assertTrue(player.isPlaying);
    }

    @Test
    public void channelListWithLogosAndPickPlaysIt() {
        start();
        ListView rows = pickChannel(1).getListView();
        List<StreamChannel> channels = player.streamsResponse.getAllChannels();
        // Each of the two rows shows the very logo bitmap its channel holds. After the pick the
        // rock stream plays, and the channel button shows the rock logo.
        for (int i = 0; i < 2; i++) {
            assertNotNull(channels.get(i).getLogoBitmap());
            assertSame(channels.get(i).getLogoBitmap(),
                    bitmap(rows.getAdapter().getView(i, null, rows).findViewById(R.id.icon)));
        }
        await(() -> player.isPlaying, 5000);
        assertEquals(BASE + "/stream/rock.ogg", lastStream());
        assertSame(channels.get(1).getLogoBitmap(), bitmap(view(R.id.btn_channels)));
    }

    @Test
    public void mediaNotificationShowsSongAndActions() throws Exception {
        // This service is built here directly, apart from the one Host manages. Before any song
        // plays, it already posts a media notification with a single action.
        Robolectric.buildService(NotificationsService.class).create();
        assertEquals(1, mediaNotification().actions.length);
        start();
        pickChannel(1);
        await(() -> text(R.id.current_song_title).equals("STEEL RAIN"), 10000);
        host.run(100);
        Notification n = mediaNotification();
        assertEquals("STEEL RAIN", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("IRON ORCHARD", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.widget_pause, n.actions[0].icon);

        // Action 0 toggles pause and play and swaps its icon, while the media session in the
        // extras stays the same. Action 1 removes the notification and stops playback.
        n.actions[0].actionIntent.send();
        host.run(200);
        assertFalse(player.isPlaying);
        assertEquals(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION),
                mediaNotification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(R.drawable.widget_play, mediaNotification().actions[0].icon);
        mediaNotification().actions[0].actionIntent.send();
        host.run(200);
        assertTrue(player.isPlaying);
        mediaNotification().actions[1].actionIntent.send();
        await(() -> mediaNotification() == null, 1000);
        assertFalse(player.isPlaying);
    }

    @Test
    public void networkBackRestartsStreamAndLoadsFavorites() {
        // down depends on PlayerActivity.getInstance(), so requests fail only once the player
        // exists, after the splash has loaded its data; the like button stays disabled. After the
        // connectivity broadcast, the like button must be enabled, the stream reopened (two
        // /stream/ URLs in all) and playback running.
        down = () -> PlayerActivity.getInstance() != null;
        start();
        host.run(500);
        assertFalse(view(R.id.btn_like).isEnabled());
        down = () -> false;
        play();
        networkBack();
        await(() -> view(R.id.btn_like).isEnabled() && streams().length == 2 && player.isPlaying, 5000);
    }

    @Test
    public void networkBackLoadsStreamsFailedAtStart() {
        // With the server stopped, the splash still opens the player with an empty stream list.
        // Once the server runs again, the connectivity broadcast alone must load the list and make
        // the channel button usable.
        Host.server.stop();
        start();
        assertNull(player.streamsResponse.getName());
        Host.startServer();
        networkBack();
        assertEquals("Sysalio Radio", player.streamsResponse.getName());
        View channels = view(R.id.btn_channels);
        await(() -> channels.getVisibility() == View.VISIBLE && channels.isEnabled(), 5000);
    }

    @Test
    public void headsetUnpluggedStopsRadio() {
        start();
        // The unplugged state is sent sticky, so a receiver registered later still gets it.
        // Plugging in keeps playback running; only the later unplug stops it.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        play();
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.run(100);
        assertTrue(player.isPlaying);
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.run(100);
        assertFalse(player.isPlaying);
        assertEquals(R.drawable.btn_play_normal, image(R.id.btn_playstop));
    }

    @Test
    public void sideMenuBackLogoAndExit() {
        start();
        View menu = view(R.id.exit_ll_click);
        // The side menu toggles with the menu button and with KEYCODE_MENU.
        view(R.id.btn_menu).performClick();
        assertTrue(menu.isShown());
        view(R.id.btn_menu).performClick();
        assertFalse(menu.isShown());
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isShown());

        await(() -> PlayerActivity.myFavoritesDownloaded, 5000);
        // Favorites can be opened once they are downloaded, and they replace the player view, so
        // no play button is found. Both Back and the logo bring the player view back.
        Host.touch(view(R.id.favorites_ll_click));
        host.run(100);
        assertNull(view(R.id.btn_playstop));
        key(KeyEvent.KEYCODE_BACK);
        assertNotNull(view(R.id.btn_playstop));
        key(KeyEvent.KEYCODE_MENU);
        Host.touch(view(R.id.favorites_ll_click));
        host.run(100);
        view(R.id.bgr_logo).performClick();
        host.run(100);
        assertNotNull(view(R.id.btn_playstop));

        key(KeyEvent.KEYCODE_MENU);
        Host.touch(view(R.id.exit_ll_click));
        assertTrue(player.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundFromBrandingRotatedInLandscape() {
        start();
        // Native graphics make the real bitmap sizes count. In portrait the background has the
        // saved file's size; after +land and onConfigurationChanged, width and height are swapped,
        // so 720 by 1280 would become 1280 by 720.
        Bitmap saved = BitmapFactory.decodeFile(new File(host.app.getFilesDir(), "background.png")
                .getPath());
        Bitmap portrait = bitmap(view(R.id.slideHolder));
        assertEquals(saved.getWidth(), portrait.getWidth());
        assertEquals(saved.getHeight(), portrait.getHeight());
        RuntimeEnvironment.setQualifiers("+land");
        player.onConfigurationChanged(player.getResources().getConfiguration());
        Bitmap landscape = bitmap(view(R.id.slideHolder));
        assertEquals(saved.getHeight(), landscape.getWidth());
        assertEquals(saved.getWidth(), landscape.getHeight());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpAndPxHelpersRoundToNearest() {
        start();
        // hdpi has a density of 1.5: 5 dp is 7.5 px, rounded to 8, and 3 dp is 4.5 px, rounded to
        // 5. Going back, 7 px is about 4.67 dp, rounded to 5, and 4 px is about 2.67 dp, rounded
        // to 3.
        assertEquals(8, PlayerFragment.getInstance().dpToPx(5));
        assertEquals(5, PlayerFragment.getInstance().dpToPx(3));
        assertEquals(8, MainActivity.getInstance().dpToPx(5));
        assertEquals(5, MainActivity.getInstance().pxToDp(7));
        assertEquals(3, MainActivity.getInstance().pxToDp(4));
    }
}
