package org.sysalio.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsSpinner;

import com.makemyradio.radioappcore.R;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Scanner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.sysalio.radioapp.service.NotificationsService;

import station.StationServer;

/**
 * The host's part of running the app under Robolectric, shared by the start and the tests: it does
 * what Android does for the app and nothing a user would do. It starts the station server stand-in
 * unless one listens, follows the activities the app starts, creates, starts and binds its
 * services, fires its alarms when due, gives the device an id, grants the permission the app
 * requests and keeps the main looper running.
 */
public class Host {
    public static final int PORT = 18089;
    static final long STEP = 25;
    static StationServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    /** Every intent the app started, its own activities included, in order. */
    public final List<Intent> started = new ArrayList<>();
    public PlayerActivity player;
    public Activity top;
    private ActivityController<? extends Activity> topController;
    private final Map<Class<?>, ActivityController<? extends Activity>> running = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final java.util.Set<Class<?>> created = new java.util.HashSet<>();
    private ShadowActivity.PermissionsRequest answered;

    public Host() {
        startServer();
        newProcess();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        ShadowAlarmManager.setAutoSchedule(true);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding hands out the service's binder; the service is created once bound or started.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app,
                NotificationsService.class), service(NotificationsService.class).onBind(null));
    }

    public static void startServer() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return;
        } catch (IOException notListening) {
        }
        try {
            server = StationServer.start(PORT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the station server anew on that data folder, or on its own when null. */
    public static void restartServer(String data) throws IOException {
        server.stop();
        if (data == null) {
            System.clearProperty("station.data");
        } else {
            System.setProperty("station.data", data);
        }
        server = StationServer.start(PORT);
    }

    /** The station server's answer to /api/PATH, asked with the app's credential. */
    public static String api(String path) throws IOException {
        URLConnection c = new URL("http://127.0.0.1:" + PORT + "/api/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                RuntimeEnvironment.getApplication().getString(R.string.APP_PASSWORD).getBytes()));
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** A finger's tap: down, then up. */
    public static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The broadcast Android sends when the device's network is connected again. */
    public void networkBack() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)));
    }

    /** The app's static state as a new process has it; Robolectric keeps one class loader. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerFragment.class, "instance", null);
        MainActivity.backgroundBitmap = null;
        PlayerActivity.contacts = null;
        PlayerActivity.about = null;
        PlayerActivity.currentShow = null;
        PlayerActivity.currentSong = null;
        PlayerActivity.updateCurrentShow = true;
        PlayerActivity.updateSchedule = true;
        PlayerActivity.isBuffering = false;
        PlayerActivity.myFavorites.clear();
        PlayerActivity.todaySchedule.clear();
        PlayerActivity.myFavoritesDownloaded = false;
        PlayerFragment.currentChannel = "";
    }

    /** Launches the app as the launcher does and runs it until the player is shown. */
    public PlayerActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        launch(launch);
        if (!runUntil(() -> player != null && player.findViewById(R.id.btn_playstop) != null, 30000)) {
            throw new AssertionError("the player did not show");
        }
        return player;
    }

    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper in steps, as long as the condition is false, at most ms. */
    public boolean runUntil(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms; t += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            follow();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    private void follow() {
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            started.add(i);
            ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                launch(i);
            }
        }
        if (!shadowApp.getBoundServiceConnections().isEmpty()) {
            create(NotificationsService.class);
        }
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            service(classOf(i));
            create(classOf(i)).withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            if (created.remove(classOf(i))) {
                services.get(classOf(i)).destroy();
            }
        }
        if (player != null) {
            ShadowActivity.PermissionsRequest r = shadowOf(player).getLastRequestedPermission();
            if (r != null && r != answered) {
                answered = r;
                shadowApp.grantPermissions(r.requestedPermissions);
                int[] granted = new int[r.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                player.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
            }
        }
    }

    private Class<?> classOf(Intent i) {
        try {
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's one instance of that service, not created until bound or started. */
    @SuppressWarnings("unchecked")
    public Service service(Class<?> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(
                (Class<? extends Service>) t, new Intent(app, t))).get();
    }

    private ServiceController<? extends Service> create(Class<?> type) {
        ServiceController<? extends Service> s = services.get(type);
        if (created.add(type)) {
            s.create();
        }
        return s;
    }

    /**
     * Creates the activity; one that finishes in onCreate is destroyed without being shown. A
     * singleTask activity that is running is brought to the front with the new intent instead.
     */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        ActivityController<? extends Activity> c = running.get(classOf(intent));
        boolean reuse = c != null && !c.get().isFinishing() && !c.get().isDestroyed()
                && launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (topController != null && topController != c && !top.isDestroyed()) {
            topController.pause().stop();
            if (top.isFinishing()) {
                topController.destroy();
            }
        }
        if (reuse) {
            c.restart().newIntent(intent).resume();
        } else {
            c = Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).create();
            if (c.get().isFinishing()) {
                c.destroy();
                return;
            }
            c.start().postCreate(null).resume().visible();
            running.put(classOf(intent), c);
        }
        topController = c;
        top = c.get();
        if (top instanceof PlayerActivity) {
            player = (PlayerActivity) top;
        }
    }

    /** A change of the device's settings that the top activity does not handle: Android recreates it. */
    public void changeConfiguration(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        topController.configurationChange();
        top = topController.get();
        if (top instanceof PlayerActivity) {
            player = (PlayerActivity) top;
        }
    }

    private int launchMode(Intent intent) {
        try {
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the app as Android does when its task goes away: every running activity, top first. */
    public void close() {
        List<ActivityController<? extends Activity>> all = new ArrayList<>(running.values());
        all.remove(topController);
        all.add(0, topController);
        for (ActivityController<? extends Activity> c : all) {
            if (c != null && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's spinner reports a selection once laid out, with the row's view; Robolectric's
     * shadow reports it at once, without the view. Set in robolectric.properties.
     */
    @Implements(AbsSpinner.class)
    public static class LaidOutSpinner extends ShadowAbsSpinner {
        @RealObject
        AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            Reflector.reflector(Real.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Real {
            @Direct
            void setSelection(int position);
        }
    }
}
