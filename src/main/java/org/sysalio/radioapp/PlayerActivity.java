/*
 * Hosts the radio player screen: it picks the stream to play, starts and stops Ogg playback
 * through OggStreamPlayer, and keeps song, show and notification state in step with playback.
 * onCreate reads the stream list from the launching intent, places the player fragment, starts the
 * half-hourly current-show refresh and wires the slide-out menu. Song metadata is polled every 15
 * seconds on mHandler, either from a separate header read of the stream or from a metadata URL,
 * depending on the main stream's auto-metadata flag. Polling runs only while the app is in the
 * foreground and the screen is unlocked. onResume restarts polling and onPause removes it. Static
 * fields such as contacts, about, currentShow and the schedule and favorites lists act as caches
 * that the menu handlers check before launching fetch tasks.
 */
package org.sysalio.radioapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.droidlabs.audio.ogg.OggStreamPlayer;
import net.droidlabs.audio.ogg.OggStreamPlayerCallback;

import org.sysalio.radioapp.asynctask.AboutAsyncTask;
import org.sysalio.radioapp.asynctask.ContactUsAsyncTask;
import org.sysalio.radioapp.asynctask.CurrentShowAsyncTask;
import org.sysalio.radioapp.asynctask.FavoritesAsyncTask;
import org.sysalio.radioapp.asynctask.MetadataUrlAsyncTask;
import org.sysalio.radioapp.asynctask.ScheduleAsyncTask;
import org.sysalio.radioapp.components.FileHelper;
import org.sysalio.radioapp.components.Foreground;
import org.sysalio.radioapp.components.PushNotificationHelper;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.SlideHolder;
import org.sysalio.radioapp.components.Utils;
import org.sysalio.radioapp.model.AboutRadio;
import org.sysalio.radioapp.model.Contacts;
import org.sysalio.radioapp.model.Show;
import org.sysalio.radioapp.model.Song;
import org.sysalio.radioapp.model.Stream;
import org.sysalio.radioapp.model.StreamsResponse;
import org.sysalio.radioapp.service.MusicHeadsetIntentReceiver;
import org.sysalio.radioapp.service.NotificationsService;

public class PlayerActivity extends FragmentActivity implements
        AudioManager.OnAudioFocusChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set in onCreate and returned by getInstance; inner runnables and listeners also pass it as
     * the context for async tasks and toasts.
     */
    private static PlayerActivity instance;

    /**
     * Tag used to find the player fragment in the container, so every lookup with
     * findFragmentByTag depends on fragments being added with this exact tag.
     */
    public static final String PLAYER_FRAGMENT_TAG = "Player";

    /**
     * Cached contact data; while null, the contacts menu entry launches ContactUsAsyncTask instead
     * of opening the contacts fragment.
     */
    public static Contacts contacts;
    /**
     * Cached about data; while null, the info menu entry launches AboutAsyncTask instead of
     * opening the about fragment.
     */
    public static AboutRadio about;
    /**
     * Text shown in tvCurrentShow by updateCurrentShowUI; it starts from radioConsts in onCreate
     * and is left unchanged while null.
     */
    public static String currentShow;
    /**
     * Gate for setCurrentShowUpdate: it is cleared when a fetch starts and set again by
     * mStatusCheckerCurrentShow every 30 minutes, so at most one fetch starts per half-hour slot.
     */
    public static boolean updateCurrentShow = true;
    /**
     * When true, the schedule menu entry refetches through ScheduleAsyncTask even if todaySchedule
     * already has entries; it is set again every 30 minutes.
     */
    public static boolean updateSchedule = true;

    private TextView tvCurrentShow;

    private UiLifecycleHelper uiHelper;

    /**
     * True from the moment an Ogg player is started until playerStarted or stopPlaying; while
     * true, startPlaying does not start a second player.
     */
    static boolean isBuffering = false;
    /**
     * Set only when an Ogg stream is actually started, so a non-Ogg main stream leaves this false
     * and the play path is skipped.
     */
    public boolean isPlaying = false;
    public boolean firstLoad = true;

    /**
     * Assigned in onCreate; startPlaying calls it without a null check, so playback must not be
     * started before onCreate has run.
     */
    public static AudioManager am = null;

    public RadioConsts radioConsts;

    public HashMap<String, Bitmap> appBitmaps = new HashMap<>();
    public Bitmap bannerBitmap;

    private SlideHolder mSlideHolder;
    private FileHelper fileHelper;

    public static Tracker tracker;

    public MusicHeadsetIntentReceiver musicReceiver;

    /**
     * Filled by FavoritesAsyncTask after the phone-state permission is granted; the favorites menu
     * opens its fragment only once myFavoritesDownloaded is true.
     */
    public static ArrayList<Song> myFavorites = new ArrayList<>();
    public static ArrayList<Show> todaySchedule = new ArrayList<>();
    public static boolean myFavoritesDownloaded = false;
    /**
     * Either passed in the launching intent under the key streamsResponse or built from
     * radioConsts; its main stream decides the play URL and which metadata source is polled.
     */
    public StreamsResponse streamsResponse;
    /**
     * Last song seen in a stream header; readHeaderUpdate compares each new header against it to
     * detect a song change.
     */
    public static Song currentSong;

    /**
     * Checked in onResume; when non-null the activity opens the web view fragment for it, and
     * redirectToWebViewFragment clears it so the redirect happens once.
     */
    public String redirectUrl;
    public int pushNotificationId;

    /**
     * Created on the main thread in onCreate, so runnables posted to it from worker threads run on
     * the main looper.
     */
    private Handler mHandler;

    /**
     * Shared intent for binding, starting and stopping NotificationsService; it is built in
     * onCreate before the first showNotification call needs it.
     */
    private static Intent notificationServiceIntent;
    private NotificationsService notificationsService;
    private ServiceConnection serviceConnection;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 11;
    /**
     * Player for the stream the user hears; its header callbacks feed readHeaderUpdate while
     * playing.
     */
    private OggStreamPlayer oplayer;
    /**
     * Separate player used only to read stream headers while nothing is playing, so song metadata
     * can be shown without audio.
     */
    private OggStreamPlayer readHeaderPlayer;
    /**
     * Metadata polling period in milliseconds: 15000 ms means a new read every 15 seconds.
     */
    private final int mIntervalReadSongMetadata = 15000;

    /**
     * Current-show refresh period in milliseconds: 1800000 ms is 30 minutes.
     */
    private final int mIntervalUpdateCurrentShow = 1800000;

    /**
     * Builds the service connection once per activity object so bindService and unbindService
     * always receive the same ServiceConnection.
     */
    public PlayerActivity() {

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Keeps the bound service so showNotification can update the notification directly
                // instead of binding again.
                notificationsService = ((NotificationsService.NotificationBinder) service)
                        .getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes the next showNotification bind and start the service
                // again.
                notificationsService = null;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // The tracker is static and later used by listeners and callbacks, so it must be set
        // before any of them can fire.
        tracker = ((RadioApp) getApplication()).getTracker(RadioApp.TrackerName.APP_TRACKER);

        // Player loading
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the tagged
            // player fragment itself, and adding here would create a second one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG)
                    .commit();
        }

        instance = this;

        // RadioConsts is built from the activity, so instance is assigned just before it.
        radioConsts = new RadioConsts(instance);

        Bundle extras = getIntent().getExtras();
        // A StreamsResponse from the launching screen wins; otherwise a default one is built from
        // the app constants, so streamsResponse is never null after onCreate.
        if (extras != null && extras.containsKey("streamsResponse") &&
                extras.get("streamsResponse") != null) {
            streamsResponse = (StreamsResponse) extras.get("streamsResponse");
        } else {
            streamsResponse = new StreamsResponse(radioConsts);
        }

        // Both keys must be present: a push notification tap carries the target URL and the
        // notification id, and only then is the click logged and the web view opened.
        if (extras != null && extras.containsKey("RedirectUrl")
                && extras.containsKey("PushNotificationId")) {
            String redirectUrl = extras.getString("RedirectUrl");
            int notificationId = extras.getInt("PushNotificationId");
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("PushNotificationEventCall")
                            .setAction("Clicked")
                            .setLabel(PushNotificationHelper.currentDailyTimeString())
                            .build()
            );
            redirectToWebViewFragment(redirectUrl, notificationId);
        }

        fileHelper = new FileHelper(instance);
        mHandler = new Handler();
        notificationServiceIntent = new Intent(this, NotificationsService.class);
        // Binding is asynchronous, so notificationsService is usually still null right after this
        // call; the service is then stopped and unbound by cancelNotification.
        showNotification();
        cancelNotification();

        PushNotificationHelper notificationHelper = new PushNotificationHelper(this);
        // Starts the periodic push-notification check owned by PushNotificationHelper.
        notificationHelper.startRegularPushNotificationsCheck();

        // Loading favorites needs READ_PHONE_STATE, so the favorites task runs from here only when
        // the permission is already granted, otherwise after the request result.
        checkPermissions();

        tvCurrentShow = (TextView) findViewById(R.id.current_show);
        currentShow = radioConsts.getCurrentShow();
        // Shows the cached show name at once, before the network refresh started by
        // setCurrentShowUpdate returns.
        mHandler.post(updateCurrentShowUI);
        setCurrentShowUpdate();
        int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);
        // Aligns the first refresh with the next half hour. At minute 47: 47 % 30 = 17, and
        // 1800000 - 17 * 60000 = 780000 ms, about 13 minutes, so it fires near the hour; seconds
        // are ignored.
        mHandler.postDelayed(mStatusCheckerCurrentShow,
                mIntervalUpdateCurrentShow - ((currentMinute % 30) * 60000));

        // Slider init
        mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);

        // Set background logic
        setBackground();

        // Set AudioManager
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Facebook share
        uiHelper = new UiLifecycleHelper(this, null);
        // The social SDK's lifecycle helper is forwarded every lifecycle callback below, starting
        // with this one.
        uiHelper.onCreate(savedInstanceState);

        // Runs last because the listeners use radioConsts, mSlideHolder and tracker, all set
        // above.
        addListeners();
    }

    /**
     * Reapplies the background when rotation is handled without recreating the activity, since the
     * landscape image is a rotated copy.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set background logic
        setBackground();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Uses the downloaded background file if one exists; with no file the slide holder keeps
     * whatever background it had.
     */
    private void setBackground() {
        final int currentOrientation = getResources().getConfiguration().orientation;
        final File backgroundImage = fileHelper.getInternalBackgroundFile();
        if (backgroundImage.exists()) {
            // In landscape the portrait image is decoded and turned 270 degrees so it fills the
            // wider screen; in portrait the file is used as is.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(
                        backgroundImage.getAbsolutePath(), bmOptions);

                BitmapDrawable rotatedBackground = FileHelper.imageRotation(this,
                        bitmap, 270);

                if (backgroundImage.exists())
                    mSlideHolder.setBackgroundDrawable(rotatedBackground);
            } else {
                mSlideHolder.setBackgroundDrawable(
                        Drawable.createFromPath(backgroundImage.getAbsolutePath()));
            }
        }
    }


    /**
     * Decides how favorites get loaded: directly when READ_PHONE_STATE is held, through an
     * explanation dialog when the system says a rationale should be shown, or through a plain
     * permission request otherwise.
     */
    @SuppressLint("NewApi")
    public void checkPermissions() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            FavoritesAsyncTask asyncTask = new FavoritesAsyncTask(this);
            asyncTask.execute();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                Utils.showMessageOKCancel(PlayerActivity.this,
                        getResources().getString(R.string.phone_state_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's OK button triggers the real request; the answer
                                // arrives in onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Permissions")
                                        .setAction("Read Phone State - Dialog")
                                        .setLabel("Successfully").build());
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only logs the refusal; favorites stay unloaded until
                                // the permission is granted later.
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Permissions")
                                        .setAction("Read Phone State - Dialog")
                                        .setLabel("Unsuccessfully").build());
                            }
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }
    }

    /**
     * Handles only the phone-state request code; any other code falls out of the switch and does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // An empty results array means the request was interrupted, so it is treated like
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same favorites load as in checkPermissions, now that the permission is held.
                    FavoritesAsyncTask asyncTask = new FavoritesAsyncTask(this);
                    asyncTask.execute();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Permissions")
                            .setAction("Read Phone State - Request")
                            .setLabel("Successfully").build());
                } else {

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Permissions")
                            .setAction("Read Phone State - Request")
                            .setLabel("Unsuccessfully").build());
                }
                return;
            }
        }
    }

    private void setGemius() {
        //gemius
        SharedPreferences prefs = getSharedPreferences(MobilePlugin.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MobilePlugin.SERVERPREFIX, "pro");
        editor.commit();
    }

    /**
     * Lets fragments reach the lifecycle helper created in onCreate.
     */
    public UiLifecycleHelper getUiHelper() {
        return uiHelper;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The four-argument inflater hook exists from API 11; older versions fall back to the
        // three-argument form.
        if (Build.VERSION.SDK_INT >= 11)
            return super.onCreateView(parent, name, context, attrs);
        else
            return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the social SDK helper so share dialogs can report success or
        // error; both outcomes are only logged.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
    }

    /**
     * Returns the most recently created activity, or null before the first onCreate.
     */
    public static PlayerActivity getInstance() {
        return instance;
    }


    @Override
    protected void onStart() {
        // Activity start and stop are reported to the analytics library so screen sessions are
        // measured.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Runs on a worker thread started by the polling runnables. It performs one read and schedules
     * the next only while the app is in the foreground and not behind the lock screen; otherwise
     * the loop stops until onResume restarts it.
     */
    protected void readSongMetadataPeriodically(Runnable mReadSongMetadata, Runnable mReadSongMetadataPeriodically) {
        Log.v("Tag", "readSongMetadataPeriodically");

        // Do not refresh if activity is locked and not open
        KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = kgMgr.inKeyguardRestrictedInputMode();
        // Below API 14 the foreground check is skipped and only the lock state decides; this is
        // the same version split as in mStatusCheckerCurrentShow.
        if ((Build.VERSION.SDK_INT < 14
                || Foreground.get().isForeground())
                && !locked) {
            PlayerFragment playerFragment = (PlayerFragment)
                    getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
            // The read is skipped when the player fragment is gone, but the next cycle is still
            // scheduled, so polling resumes once the fragment is back.
            if (playerFragment != null) {
                mHandler.post(mReadSongMetadata);
            }
            mHandler.postDelayed(mReadSongMetadataPeriodically,
                    mIntervalReadSongMetadata);
        }
    }

    /**
     * Starts the stream-header polling loop at once.
     */
    void startRepeatingTasksOnStopPlayer() {
        startRepeatingTasksOnStopPlayer(false);
    }

    /**
     * Header polling applies only to streams whose metadata comes from the stream itself; with
     * delay true the first read waits one 15-second interval.
     */
    void startRepeatingTasksOnStopPlayer(boolean delay) {
        if (streamsResponse != null && streamsResponse.getMainStream().getMetaAuto()) {
            if (delay) {
                mHandler.postDelayed(mReadSongMetadataOnStopPlayer, mIntervalReadSongMetadata);
            } else {
                mHandler.post(mReadSongMetadataOnStopPlayer);
            }
        }
    }

    /**
     * Starts the metadata-URL polling loop, used for streams without auto metadata.
     */
    public void startRepeatingTasks() {
        mHandler.post(mReadSongMetadataAllTheTime);
    }

    /**
     * Picks the polling loop for the stream: URL polling always for manual-metadata streams, or
     * header polling for auto-metadata streams, but only when nothing plays, because the playing
     * player already reports headers.
     */
    public void startRepeatingTasksOnResume() {
        if (MainActivity.getInstance() != null) {
            if (streamsResponse != null && !streamsResponse.getMainStream().getMetaAuto()) {
                startRepeatingTasks();
            } else {
                if (!isPlaying) {
                    startRepeatingTasksOnStopPlayer();
                }
            }
        } else {
            finish();
            Intent i = new Intent();
            i.setClass(instance, MainActivity.class);
            startActivity(i);
        }
    }

    /**
     * Removes only pending posts; a worker thread already inside readSongMetadataPeriodically can
     * still post the next cycle.
     */
    public void stopRepeatingTasksOnStopPlayer() {
        mHandler.removeCallbacks(mReadSongMetadataOnStopPlayer);
    }

    public void stopRepeatingTasks() {
        mHandler.removeCallbacks(mReadSongMetadataAllTheTime);
    }

    /**
     * Each cycle hops to a new thread because readSongMetadataPeriodically queries system
     * services; it then reposts itself through mHandler for the next round.
     */
    Runnable mReadSongMetadataOnStopPlayer = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                public void run() {
                    readSongMetadataPeriodically(mReadSongMetadataFromStream,
                            mReadSongMetadataOnStopPlayer);
                }
            }.start();
        }
    };

    /**
     * Same loop as mReadSongMetadataOnStopPlayer, but each cycle reads metadata from the URL
     * instead of the stream header.
     */
    Runnable mReadSongMetadataAllTheTime = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                public void run() {
                    readSongMetadataPeriodically(mReadSongMetadataFromUrl,
                            mReadSongMetadataAllTheTime);
                }
            }.start();
        }
    };

    /**
     * Opens a header-only read of the main stream; ReadHeaderPlayerCallback receives the header
     * and hands it to readHeaderUpdate.
     */
    public Runnable mReadSongMetadataFromStream = new Runnable() {
        public void run() {
            new Thread() {
                public void run() {
                    Log.v("Tag", "mReadSongMetadataFromStream");
                    if (streamsResponse != null) {
                        // A new header player is created on every cycle and replaces the previous
                        // reference.
                        readHeaderPlayer = new OggStreamPlayer(new ReadHeaderPlayerCallback());
                        readHeaderPlayer.readHeaderAsync(streamsResponse.getMainStream().getUrl());
                    }
                }
            }.start();
        }
    };

    /**
     * Starts MetadataUrlAsyncTask to fetch song data from the metadata URL for the current
     * activity.
     */
    public Runnable mReadSongMetadataFromUrl = new Runnable() {
        public void run() {
            new Thread() {
                public void run() {
                    Log.v("Tag", "mReadSongMetadataFromUrl");
                    if (streamsResponse != null) {
                        MetadataUrlAsyncTask asyncTask = new MetadataUrlAsyncTask(instance);
                        asyncTask.execute();
                    }
                }
            }.start();
        }
    };

    /**
     * Touches a view, so it is posted to mHandler, which runs it on the main thread.
     */
    public final Runnable updateCurrentShowUI = new Runnable() {
        public void run() {
            if (currentShow != null) {
                tvCurrentShow.setText(currentShow);
            }
        }
    };

    /**
     * Every 30 minutes it marks the current show and schedule as stale, starts a show refresh when
     * the app is in the foreground, and reposts itself; unlike the metadata loops it keeps running
     * while the app is in the background.
     */
    Runnable mStatusCheckerCurrentShow = new Runnable() {
        public void run() {
            new Thread() {
                public void run() {
                    updateCurrentShow = true;
                    updateSchedule = true;
                    // On API levels below 14 no refresh is started here; the stale flags still
                    // make onResume fetch the next time the activity comes back.
                    if (Build.VERSION.SDK_INT >= 14
                            && Foreground.get().isForeground()) {
                        setCurrentShowUpdate();
                    }
                    mHandler.postDelayed(mStatusCheckerCurrentShow,
                            mIntervalUpdateCurrentShow);
                }
            }.start();
        }
    };

    /**
     * Test-and-clear of updateCurrentShow, so repeated calls within one half-hour slot start only
     * one CurrentShowAsyncTask.
     */
    private void setCurrentShowUpdate() {
        if (updateCurrentShow) {
            updateCurrentShow = false;
            CurrentShowAsyncTask asyncTask = new CurrentShowAsyncTask(instance);
            asyncTask.execute();
        }
    }

    /**
     * The fragment may be replaced by another screen, so the animation is stopped only when the
     * player fragment is present and visible.
     */
    private void stopAnimation() {
        PlayerFragment playerFragment =
                (PlayerFragment) getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment != null && playerFragment.isVisible()) {
            playerFragment.stopAnimation();
        }
    }

    @Override
    protected void onResume() {
        // Handles a redirect stored in the field, for example when the activity was already
        // running when the push notification was tapped.
        if (redirectUrl != null)
            redirectToWebViewFragment(redirectUrl, pushNotificationId);

        // Restarts the metadata polling that onPause removed; this may also finish the activity
        // and relaunch MainActivity.
        startRepeatingTasksOnResume();
        super.onResume();
        // Fetches the current show only if the half-hour checker has marked it stale since the
        // last fetch.
        setCurrentShowUpdate();
        uiHelper.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Removes pending metadata polling so no reads are scheduled while the screen is hidden; the
     * current-show checker is left running.
     */
    @Override
    public void onPause() {
        stopRepeatingTasks();
        stopRepeatingTasksOnStopPlayer();
        super.onPause();
        uiHelper.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Exiting stops playback and tears down the notification service before the activity goes.
     */
    @Override
    protected void onDestroy() {
        // registering headset receiver, the one a playing radio registered if there is one
        if (musicReceiver == null) {
            musicReceiver = new MusicHeadsetIntentReceiver();
        }
        // stopRadio unregisters musicReceiver without checking, so it is registered here first to
        // give that call a receiver to remove.
        registerReceiver(musicReceiver, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));

        stopRadio("Exit");
        cancelNotification();
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so the stream keeps playing.
        moveTaskToBack(true);
    }

    /**
     * Maps audio focus events onto playback: regaining focus restarts the stream, a short loss
     * stops the stream but keeps the headset receiver and focus request, and a permanent loss
     * stops the radio fully and gives focus back.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                startPlaying("FocusGain");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                stopPlaying("FocusLostTransient");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stopRadio("FocusLoss");
                break;
            // A transient gain needs no action.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                break;
        }
    }

    /**
     * Full user-level start: registers for headset plug events, switches header polling off,
     * starts the stream, updates the player button, animation and notification, and warns when
     * offline. Calling it while already playing does nothing.
     */
    public void startRadio(String trackerLabel) {

        if (!isPlaying) {
            // Register music headset receiver listener
            if (musicReceiver == null) {
                musicReceiver = new MusicHeadsetIntentReceiver();
            }
            registerReceiver(musicReceiver, new IntentFilter(
                    Intent.ACTION_HEADSET_PLUG));

            // While the player runs it delivers headers itself, so the separate header-read loop
            // is no longer needed.
            stopRepeatingTasksOnStopPlayer();
            startPlaying(trackerLabel);
            PlayerFragment playerFragment =
                    (PlayerFragment) getSupportFragmentManager()
                            .findFragmentByTag(PLAYER_FRAGMENT_TAG);
            if (playerFragment != null && playerFragment.isVisible()) {
                playerFragment.pushPlayerButton();
                playerFragment.startAnimation();
            }
            showNotification();
            // The offline check only shows a toast; the start attempt above is made anyway.
            if (!isNetworkConnected()) {
                Toast.makeText(this, R.string.alert_inet_connection_title,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counterpart of startRadio: resets the button, stops the stream, drops the headset receiver
     * and audio focus, then refreshes the notification to show the stopped state.
     */
    public void stopRadio(String trackerLabel) {
        PlayerFragment playerFragment =
                (PlayerFragment) getSupportFragmentManager()
                        .findFragmentByTag(PLAYER_FRAGMENT_TAG);
        if (playerFragment != null && playerFragment.isVisible()) {
            playerFragment.unpushPlayerButton();
        }

        stopPlaying(trackerLabel);
        unregisterReceiver(musicReceiver);

        if (am != null) {
            am.abandonAudioFocus(this);
        }
        showNotification();
    }

    /**
     * Requests transient focus first and, only when that is granted and no player is buffering,
     * requests full focus, logs the start and opens an Ogg player for the main stream URL.
     */
    public void startPlaying(String trackerLabel) {
        if (!isPlaying) {
            Stream mainStream = streamsResponse.getMainStream();

            int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (!isBuffering) {
                    am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);

                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("StartPlaying")
                                    .setAction(streamsResponse.getMainChannel().getTitle())
                                    .setLabel(trackerLabel)
                                    .build()
                    );
                    // Only Ogg streams are played; for any other stream type no player is created
                    // and isPlaying stays false.
                    if (mainStream.isOgg()) {
                        oplayer = new OggStreamPlayer(new MyOggStreamPlayerCallback());
                        oplayer.playAsync(mainStream.getUrl());

                        // Both flags are set before the player reports back; playerStarted later
                        // clears isBuffering.
                        isBuffering = true;
                        isPlaying = true;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when not playing, so a repeated stop neither logs twice nor touches a player
     * that is already gone.
     */
    public void stopPlaying(String trackerLabel) {
        if (isPlaying) {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("StopPlaying")
                            .setAction(streamsResponse.getMainChannel().getTitle())
                            .setLabel(trackerLabel)
                            .build()
            );

            if (oplayer != null) {
                // Dropping the reference lets the next startPlaying build a fresh player.
                oplayer.stop();
                oplayer = null;
            }

            isBuffering = false;
            isPlaying = false;
        }
    }

    /**
     * Posts the restart to a handler on the calling thread. When playing, it stops the radio and
     * URL polling, waits 800 ms, then starts again; otherwise it just starts. URL polling is
     * restarted only for streams without auto metadata.
     */
    public void restartPlaying(final String trackerLabel) {
        Handler mHandler = new Handler();

        Runnable restartPlayer = new Runnable() {
            @Override
            public void run() {

                if (isPlaying) {
                    stopRadio(trackerLabel);

                    stopRepeatingTasks();
                    // Short delay before starting the radio again
                    try {
                        // The sleep blocks the handler's thread for 800 ms; if it is interrupted
                        // the radio is not started again.
                        Thread.sleep(800);
                        startRadio(trackerLabel);
                        if (!streamsResponse.getMainStream().getMetaAuto()) {
                            startRepeatingTasks();
                        }
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    startRadio(trackerLabel);
                    if (!streamsResponse.getMainStream().getMetaAuto()) {
                        startRepeatingTasks();
                    }
                }
            }
        };

        mHandler.post(restartPlayer);
    }

    // Auxiliary methods
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Receives events from the listening player; an exception from it stops the radio as if the
     * user had pressed stop.
     */
    public class MyOggStreamPlayerCallback implements OggStreamPlayerCallback {
        @Override
        public void playerStarted() {
            // Playback is confirmed, so buffering ends and startPlaying may run again later.
            isPlaying = true;
            isBuffering = false;

            // stopAnimation works with fragment views, so it is sent to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    stopAnimation();
                }
            });
        }

        @Override
        public void playerStopped() {}

        @Override
        public void playerException(Throwable t) {
            // The exception message is used as the analytics label of the stop event.
            stopRadio(t.getMessage());
        }

        @Override
        public void readHeader() {
            // Headers from the playing stream go through the same update path as those from the
            // header-read player.
            readHeaderUpdate(oplayer);
        }
    }

    /**
     * Callback for the header-only player; it ignores playback events and forwards headers to
     * readHeaderUpdate.
     */
    public class ReadHeaderPlayerCallback implements OggStreamPlayerCallback {

        @Override
        public void playerStarted() {}

        @Override
        public void playerStopped() {}

        @Override
        public void playerException(Throwable t) {}

        @Override
        public void readHeader() {
            readHeaderUpdate(readHeaderPlayer);
        }
    }

    /**
     * Builds a Song from the player's header and, when it differs from currentSong, stores it,
     * refreshes the notification if playing and starts a URL metadata fetch. The fragment's song
     * display is refreshed on every header, changed or not. Streams without auto metadata are
     * ignored here.
     */
    protected void readHeaderUpdate(OggStreamPlayer player) {
        if (streamsResponse.getMainStream().getMetaAuto()) {
            Song newSong = new Song(player);
            // The first header always counts as a change, since currentSong starts out null.
            if (!newSong.equals(currentSong)) {
                currentSong = newSong;

                if (isPlaying) {
                    showNotification();
                }

                MetadataUrlAsyncTask asyncTask = new MetadataUrlAsyncTask(instance);
                asyncTask.execute();
            }

            PlayerFragment playerFragment =
                    (PlayerFragment) getSupportFragmentManager()
                            .findFragmentByTag(PLAYER_FRAGMENT_TAG);
            if (playerFragment != null) {
                mHandler.post(playerFragment.updateCurrentSongUI);
            }
        }
    }

    /**
     * With no bound service, binds and starts it; once bound, updates the notification instead.
     */
    public void showNotification() {

        if (notificationsService == null) {
            // Bind and start Notification Service
            this.bindService(notificationServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            startService(notificationServiceIntent);
        } else {
            updateNotification();
        }
    }

    /**
     * Runs only while a service is bound; each call asks the service to redraw the notification
     * and binds again with the same connection.
     */
    public void updateNotification() {
        if (notificationsService != null) {
            notificationsService.showNotification();
            bindService(notificationServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the notification service and unbinds the shared connection.
     */
    public void cancelNotification() {
        stopService(notificationServiceIntent);
        unbindService(serviceConnection);
    }

    /**
     * Handles the hardware menu and back keys; any other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {

        boolean handled = true;

        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                mSlideHolder.toggle();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ShowMenu")
                        .setAction("HardwareButtonClick")
                        .build());
                break;
            case KeyEvent.KEYCODE_BACK:
                PlayerFragment playerFragment = (PlayerFragment)
                        getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
                // When another screen replaces the player, back returns to a fresh player fragment
                // and consumes the key.
                if (playerFragment == null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG)
                            .commit();
                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("BackButton")
                                    .build()
                    );
                    break;
                }
            // Back with the player already shown falls through here, so the superclass handles it.
            default:
                handled = super.onKeyDown(keycode, event);
        }

        return handled;
    }

    /**
     * Replaces the container content with a web view fragment for the pushed URL and id, and
     * clears redirectUrl so onResume does not open it again.
     */
    private void redirectToWebViewFragment(String url, int pushNotificationId) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("RedirectUrl", url);
        args.putInt("PushNotificationId", pushNotificationId);
        webViewFragment.setArguments(args);
        redirectUrl = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, webViewFragment)
                .commit();
    }

    /**
     * Wires the logo, menu toggle and each slide-out menu entry. Each entry marks its icon and
     * label as pressed on touch down and acts on touch up.
     */
    private void addListeners() {
        ImageView logo = (ImageView) findViewById(R.id.bgr_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerFragment playerFragment = (PlayerFragment)
                        getSupportFragmentManager().findFragmentByTag(PLAYER_FRAGMENT_TAG);
                // The logo only acts when the player fragment is not showing, bringing the player
                // back.
                if (playerFragment == null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new PlayerFragment(), PLAYER_FRAGMENT_TAG)
                            .commit();
                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("Logo")
                                    .build()
                    );
                }
            }
        });

        final View toggleView = findViewById(R.id.btn_menu);
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ShowMenu")
                        .setAction("ButtonClick")
                        .build());
                mSlideHolder.toggle();
            }

        });

        // The live TV entry is wired only when the radio has a live TV URL.
        if (radioConsts.hasLiveTv()) {
            LinearLayout llMenuLiveTv =
                    (LinearLayout) findViewById(R.id.live_tv_ll_click);
            llMenuLiveTv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    ImageView iv = (ImageView) v.findViewById(R.id.btn_live_tv);
                    TextView tv = (TextView) v.findViewById(R.id.tv_live_tv);

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        iv.setPressed(true);
                        tv.setPressed(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                        // Opens the live TV URL in any app that can view it; when none exists,
                        // ActivityNotFoundException leads to a toast and the pressed state is
                        // reset.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(radioConsts.getLiveTvUrl()));
                            startActivity(i);
                            tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("ClickButton")
                                            .setAction("LiveTV")
                                            .setLabel("Successfully")
                                            .build()
                            );
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(instance, R.string.tv_player_not_founded,
                                    Toast.LENGTH_SHORT).show();
                            iv.setPressed(false);
                            tv.setPressed(false);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ClickButton")
                                    .setAction("LiveTV")
                                    .setLabel("Unsuccessfully")
                                    .build()
                            );
                        }
                    }

                    return true;
                }
            });
        }

        LinearLayout llMenuFav =
                (LinearLayout) findViewById(R.id.favorites_ll_click);
        llMenuFav.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView iv = (ImageView) v.findViewById(R.id.btn_favorites);
                TextView tv = (TextView) v.findViewById(R.id.tv_favorites);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSlideHolder.toggle();
                    v.performClick();
                    // Favorites open only after they have been downloaded; until then a loading
                    // message is shown.
                    if (myFavoritesDownloaded) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new FavoritesFragment())
                                .commit();
                    } else {
                        Toast.makeText(instance, R.string.loading_favorites_message,
                                Toast.LENGTH_SHORT).show();
                    }
                    iv.setPressed(false);
                    tv.setPressed(false);
                }

                return true;
            }
        });

        LinearLayout llMenuSchedule =
                (LinearLayout) findViewById(R.id.schedule_ll_click);
        llMenuSchedule.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView iv = (ImageView) v.findViewById(R.id.btn_schedule);
                TextView tv = (TextView) v.findViewById(R.id.tv_schedule);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSlideHolder.toggle();
                    v.performClick();
                    // The cached schedule is shown only when it is non-empty and not marked stale
                    // by the half-hour checker; otherwise a new ScheduleAsyncTask is started.
                    if (!todaySchedule.isEmpty() && !updateSchedule) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new ScheduleFragment())
                                .commit();
                    } else {
                        ScheduleAsyncTask asyncTask = new ScheduleAsyncTask(instance);
                        asyncTask.execute();
                    }
                    iv.setPressed(false);
                    tv.setPressed(false);
                }

                return true;
            }
        });

        LinearLayout llMenuCont =
                (LinearLayout) findViewById(R.id.contacts_ll_click);
        llMenuCont.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView iv = (ImageView) v.findViewById(R.id.btn_contacts);
                TextView tv = (TextView) v.findViewById(R.id.tv_contacts);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    mSlideHolder.toggle();
                    // Contacts are fetched once and then served from the static cache.
                    if (contacts == null) {
                        ContactUsAsyncTask asyncTask = new ContactUsAsyncTask(instance);
                        asyncTask.execute();
                    } else {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new ContactUsFragment())
                                .commit();
                    }
                    iv.setPressed(false);
                    tv.setPressed(false);
                }

                // Unlike the favorites and schedule entries, this listener does not consume the
                // event, so the view's own touch handling also runs.
                return false;
            }
        });

        LinearLayout llMenuSettings =
                (LinearLayout) findViewById(R.id.settings_ll_click);
        llMenuSettings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_settings);
                TextView tv = (TextView) v.findViewById(R.id.tv_settings);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    mSlideHolder.toggle();
                    Intent i = new Intent(instance, UserSettingActivity.class);
                    startActivity(i);
                    iv.setPressed(false);
                    tv.setPressed(false);
                }

                return false;
            }
        });

        LinearLayout llMenuAbout =
                (LinearLayout) findViewById(R.id.info_ll_click);
        llMenuAbout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_info);
                TextView tv = (TextView) v.findViewById(R.id.tv_info);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                    mSlideHolder.toggle();
                    // About data is fetched once and then served from the static cache.
                    if (about == null) {
                        AboutAsyncTask asyncTask = new AboutAsyncTask(instance);
                        asyncTask.execute();
                    } else {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new AboutFragment())
                                .commit();
                    }
                    iv.setPressed(false);
                    tv.setPressed(false);
                }

                return false;
            }
        });

        LinearLayout llMenuExit =
                (LinearLayout) findViewById(R.id.exit_ll_click);
        llMenuExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView iv = (ImageView) v.findViewById(R.id.btn_exit);
                TextView tv = (TextView) v.findViewById(R.id.tv_exit);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv.setPressed(true);
                    tv.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();

                    iv.setPressed(false);
                    tv.setPressed(false);

                    // Finishes the activity, which runs onDestroy and stops the radio, and moves
                    // the task to the background.
                    finish();
                    moveTaskToBack(true);
                }

                return true;
            }
        });

    }
}
