/*
 * Runs the app's push-notification path from start to finish under Robolectric. A Host starts the
 * player, which schedules the repeating check. The check and event tasks ask the station server
 * over HTTP, keep ids in the app's Version table and post a notification. Results are read back
 * through shadowed system services, through stored/store on the database and through the analytics
 * hits that label searches. Tests that stop or swap the shared server put it back in a finally
 * block, so the next test finds it on the same port.
 */
package org.sysalio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.sysalio.radioapp.components.PushNotificationHelper.NOTIFICATION_ID;
import static org.sysalio.radioapp.components.PushNotificationHelper.NOTIFICATION_TYPE_KEY;
import static org.sysalio.radioapp.components.PushNotificationHelper.currentDailyTimeString;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.makemyradio.radioappcore.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.sysalio.radioapp.asynctask.PushNotificationEventAsyncTask;
import org.sysalio.radioapp.asynctask.PushNotificationRegularCheckAsyncTask;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.database.Version;
import org.sysalio.radioapp.enums.NotificationTypes;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.service.PushNotificationReceiver;
import org.sysalio.radioapp.service.PushNotificationService;

import station.StationServer;

/** Push notifications and their retry, run from the app's start against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Built fresh for each test; it holds the app, the running player and the intents the app has
     * started.
     */
    private Host host;
    /**
     * Used here only for the site domain, which decides whether a link stays in the page view.
     */
    private RadioConsts consts;

    @Before
    public void start() {
        host = new Host();
        consts = new RadioConsts(host.app);
        // Recorded hits are static, so without this label could return a hit left by an earlier
        // test.
        Tracker.clearAllHits();
    }

    @After
    public void close() {
        host.close();
    }

    /** The player sets the repeating check; its broadcast runs the check, which finds the stored id current. */
    @Test
    public void playerStartsTheRegularCheck() throws Exception {
        // With the server's latest id already stored, the check finds nothing new, so no
        // notification should appear.
        store(VersionType.PushNotification, lastId());
        // A retry record is set beforehand so that its removal shows the check got an answer.
        store(VersionType.NotReceivedRegularPushNotificationCheck, "1");
        host.start();
        // The first scheduled alarm is taken to be the regular check; the asserts below fail if
        // another alarm comes first.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        // The broadcast intent wrapped in the alarm's PendingIntent.
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
        assertEquals(PushNotificationReceiver.class.getName(), sent.getComponent().getClassName());
        // The type travels as the enum's ordinal; -1 means the extra is missing.
        assertEquals(NotificationTypes.Regular.ordinal(), sent.getIntExtra(NOTIFICATION_TYPE_KEY, -1));
        // Only the check clears its retry record, once it has the server's answer: the same id, so nothing shows.
        assertTrue(host.runUntil(() -> stored(VersionType.NotReceivedRegularPushNotificationCheck) == null, 10000));
        // Another second of running lets a late notification be posted before asserting that none
        // is shown.
        host.run(1000);
        assertNull(shown());
    }

    /** A new active id is fetched through its own alarm, stored and shown with the server's text. */
    @Test
    public void newNotificationIsShown() throws Exception {
        // Nothing is stored, so the server's active id counts as new and start ends in a shown
        // notification.
        host.start();
        assertTrue(host.runUntil(() -> shown() != null, 10000));
        String id = lastId();
        // The expected title and message come from the same server answer the app received, not
        // from constants.
        JsonObject push = push(id);
        assertEquals(push.get("title").getAsString(), shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(push.get("message").getAsString(), shown().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(id, stored(VersionType.PushNotification));
        // The NormalShown event carries the part of the day as its label.
        assertEquals(currentDailyTimeString(), label("NormalShown"));
    }

    /** A tap opens the page in the app; the site's links stay, others open outside; a failed page is kept. */
    @Test
    public void tapOpensThePageInTheApp() throws Exception {
        // Kept to check that the tap reuses this player rather than opening another one.
        PlayerActivity running = host.start();
        assertTrue(host.runUntil(() -> shown() != null, 10000));
        String id = lastId();
        String url = push(id).get("url").getAsString();
        // Sending the content intent acts as the user's tap on the notification.
        shown().contentIntent.send();
        assertTrue(host.runUntil(() -> web() != null, 10000));
        assertSame(running, host.player);
        WebView web = web();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // For a link on the site's own domain shouldOverrideUrlLoading returns false and the view
        // loads it, so it becomes the last loaded URL.
        String inside = "http://" + consts.getSiteDomain() + "/site/offer.html";
        String outside = "https://example.org/news";
        assertFalse(client.shouldOverrideUrlLoading(web, inside));
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());
        // True means the client took the link itself; after running, its ACTION_VIEW intent is the
        // last one the host recorded.
        assertTrue(client.shouldOverrideUrlLoading(web, outside));
        host.run(100);
        Intent opened = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(outside), opened.getData());

        // Simulates a refused connection for the notification's page.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        host.run(100);
        assertEquals(host.player.getString(R.string.alert_inet_connection_title), ShadowToast.getTextOfLatestToast());
        assertTrue(host.player.getSupportFragmentManager().findFragmentByTag("Player").isVisible());
        assertNull(web());
        // The id is kept as not received, which is the record eventRetry later picks up.
        assertEquals(id, stored(VersionType.NotReceivedPushNotificationId));
    }

    /** A check that failed offline is retried when the network is back, and the notification shows. */
    @Test
    public void missedNotificationShownWhenNetworkIsBack() throws Exception {
        // The server is static and shared; stopping it makes the app's first check fail.
        Host.server.stop();
        try {
            host.start();
            // The failed check leaves its retry record behind.
            assertTrue(host.runUntil(() -> stored(VersionType.NotReceivedRegularPushNotificationCheck) != null, 10000));
        } finally {
            // Restarted on the same port in the finally block even if the wait failed, so the
            // app's URLs and later tests still reach it.
            Host.server = StationServer.start(Host.PORT);
        }
        assertNull(shown());
        host.networkBack();
        assertTrue(host.runUntil(() -> shown() != null, 10000));
        assertEquals(lastId(), stored(VersionType.PushNotification));
        // A successful retry removes the record again.
        assertNull(stored(VersionType.NotReceivedRegularPushNotificationCheck));
    }

    /** The analytics label: Night before 6, Morning before 12, Afternoon before 18, then Evening. */
    @Test
    public void partOfTheDay() {
        // setClock changes the default zone for the whole JVM, so the zone is saved here and
        // restored in the finally block.
        TimeZone zone = TimeZone.getDefault();
        try {
            String[] parts = {"Night", "Morning", "Afternoon", "Evening"};
            // i * 360 is the first minute of each six-hour part (0, 360 = 6:00, 720, 1080). Adding
            // 358 gives 5:58, 11:58 and so on, leaving a minute's margin if the clock moves
            // between setClock and the check.
            for (int i = 0; i < 4; i++) {
                setClock(i * 360);
                assertEquals(parts[i], currentDailyTimeString());
                setClock(i * 360 + 358);
                assertEquals(parts[i], currentDailyTimeString());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The regular check goes on to the service only for an active id other than the stored one. */
    @Test
    public void regularCheckAnswers() throws Exception {
        // The server's data with no notification active, so that it answers [].
        Path given = Paths.get("stubs/station/data");
        // Copies the server's data with every "true" in notifications.json turned into "false";
        // the properties file is copied as it is.
        Path none = Files.createDirectories(Paths.get("target/station-none"));
        Files.writeString(none.resolve("server.properties"), Files.readString(given.resolve("server.properties")));
        Files.writeString(none.resolve("notifications.json"),
                Files.readString(given.resolve("notifications.json")).replace("true", "false"));
        // The server restarts on the copied directory; passing null later returns it to its
        // default data.
        Host.restartServer(none.toString());
        try {
            finish(new PushNotificationRegularCheckAsyncTask(host.app));
        } finally {
            Host.restartServer(null);
        }
        assertNull(stored(VersionType.NotReceivedRegularPushNotificationCheck));
        assertNull(host.shadowApp.peekNextStartedService());

        String id = lastId();
        // The stored id equals the active one, so no service may start.
        store(VersionType.PushNotification, id);
        finish(new PushNotificationRegularCheckAsyncTask(host.app));
        assertNull(host.shadowApp.peekNextStartedService());

        // Appending a digit makes the id differ, for example "7" becomes "70". The check must then
        // start the service with the active id, sent as an int.
        store(VersionType.PushNotification, id + "0");
        finish(new PushNotificationRegularCheckAsyncTask(host.app));
        // The earlier checks started no service, so the next unread started service is the one
        // from this check.
        Intent service = host.shadowApp.peekNextStartedService();
        assertEquals(PushNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(NotificationTypes.Active.ordinal(), service.getIntExtra(NOTIFICATION_TYPE_KEY, -1));
        assertEquals(Integer.parseInt(id), service.getIntExtra(NOTIFICATION_ID, -1));
    }

    /** A retry with no stored id does nothing; with one it shows that notification and clears the record. */
    @Test
    public void eventRetry() throws Exception {
        // True runs the task as a retry; with no stored id it posts nothing, stores nothing and
        // sends no hit.
        finish(new PushNotificationEventAsyncTask(host.app, true));
        assertNull(shown());
        assertNull(stored(VersionType.PushNotification));
        assertTrue(Tracker.getAllHits().isEmpty());

        // The id must exist on the server, because push("2") reads its expected text from there.
        store(VersionType.NotReceivedPushNotificationId, "2");
        finish(new PushNotificationEventAsyncTask(host.app, true));
        assertEquals(push("2").get("title").getAsString(),
                shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2", stored(VersionType.PushNotification));
        assertNull(stored(VersionType.NotReceivedPushNotificationId));
        // A retry is logged as DismissedShown, not NormalShown.
        assertEquals(currentDailyTimeString(), label("DismissedShown"));
    }

    /**
     * Null when nothing has been posted under the task's notification id.
     */
    private Notification shown() {
        return shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(PushNotificationEventAsyncTask.NOTIFICATION_ID);
    }

    private WebView web() {
        return host.player.findViewById(R.id.webview);
    }

    /**
     * Returns the label of the first push-event hit with this action, or null if no such hit was
     * recorded.
     */
    private String label(String action) {
        for (Map<String, String> hit : Tracker.getAllHits()) {
            if ("PushNotificationEventCall".equals(hit.get(HitBuilders.CATEGORY))
                    && action.equals(hit.get(HitBuilders.ACTION))) {
                return hit.get(HitBuilders.LABEL);
            }
        }
        return null;
    }

    /**
     * Opens its own data source for each read; null when no row exists for the type.
     */
    private String stored(VersionType type) {
        RadioDataSource db = new RadioDataSource(host.app);
        db.open();
        Version version = db.getVersion(type);
        db.close();
        return version == null ? null : version.getValue();
    }

    /**
     * Deleting first leaves exactly one row for the type.
     */
    private void store(VersionType type, String value) {
        RadioDataSource db = new RadioDataSource(host.app);
        db.open();
        db.deleteVersion(type);
        db.insertVersion(type, value);
        db.close();
    }

    private String lastId() throws Exception {
        // The id of the server's latest notification, as text.
        return new Gson().fromJson(Host.api("push/last"), JsonObject.class).get("id").getAsString();
    }

    private JsonObject push(String id) throws Exception {
        return new Gson().fromJson(Host.api("push?id=" + id), JsonObject.class);
    }

    /** Runs the task as the app does and its results on the main looper, without the host's services. */
    private static void finish(AsyncTask<Void, Void, Boolean> task) throws Exception {
        task.execute();
        // Polls at most 400 times, 25 ms apart, for about 10 seconds. The main looper is idled on
        // each pass so work the task posts there can run. The loop does not fail on timeout; the
        // caller's asserts do.
        for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Runs anything posted after the last pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the default time zone so that the local time is that minute of the day. */
    private static void setClock(int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The current UTC time as minutes since midnight.
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The needed offset, folded into -720..719. For example, with minute 360 and now 1000:
        // floorMod(80, 1440) - 720 = -640, so GMT-10:40, and 1000 - 640 = 360.
        int offset = Math.floorMod(minute - now + 720, 1440) - 720;
        // Builds an ID of the form GMT+HH:MM, or GMT-HH:MM for a negative offset.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }
}
