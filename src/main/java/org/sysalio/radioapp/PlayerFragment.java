/*
 * Drives the radio player screen: a play/stop button, the current song's title, artist and art, a
 * flipper that alternates song art and a banner, and like, thumb and share buttons. It mostly
 * reads and writes static state held by PlayerActivity, such as currentSong, myFavorites and
 * tracker. onCreateView must bind the views before onActivityCreated sizes them and wires
 * listeners. While resumed, two Handler loops run: one flips the banner every few seconds, the
 * other periodically starts a banner reload off the UI thread. onPause removes both loops. A
 * static instance lets other code reach the fragment that was created last.
 */
package org.sysalio.radioapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;
import com.tekle.oss.android.animation.AnimationFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;

import org.sysalio.radioapp.adapter.StreamChannelAdapter;
import org.sysalio.radioapp.asynctask.BannerAsyncTask;
import org.sysalio.radioapp.asynctask.LikeSongAsyncTask;
import org.sysalio.radioapp.asynctask.StreamChannelAsyncTask;
import org.sysalio.radioapp.asynctask.ThumbUpDown;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.model.Song;

public class PlayerFragment extends Fragment {

    private PlayerActivity activity;

    /**
     * Starts empty and changes only when the user picks a channel after the spinner's first
     * selection.
     */
    public static String currentChannel = "";

    private RadioConsts radioConsts;

    public ImageView bannerView;

    public ViewFlipper flipView;

    public ImageView musicArtView;

    TextView tvCurrentSongTitle;

    TextView tvCurrentSongArtist;

    ImageView like;

    ImageView thumbsUp;

    ImageView thumbsDown;

    ImageView loadingIv;

    ImageView playstop;

    private UiLifecycleHelper uiHelper;

    /**
     * Set in onCreateView, so getInstance returns null until a view has been created; the banner
     * task is built with this reference.
     */
    private static PlayerFragment instance;

    private BannerAsyncTask mBannerTask;

    private Handler mHandler;

    /**
     * The first onItemSelected callback is expected to come from the initial setSelection, not the
     * user; this flag keeps that callback from restarting playback.
     */
    private boolean channelsFirstShowing = true;

    /**
     * Chooses between the native Facebook share dialog and the plain ACTION_SEND fallback in
     * shareSongFB.
     */
    private boolean canPresentShareDialog;

    private static Tracker tracker;

    /**
     * Both periods are in milliseconds: the banner reload runs every 60 s and the art/banner flip
     * every 6 s.
     */
    private int mIntervalBanner = 60000;
    private int mFlipInterval = 6000;

    @SuppressLint("CutPasteId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        activity = (PlayerActivity) getActivity();
        uiHelper = activity.getUiHelper();

        flipView = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        loadingIv = (ImageView) rootView.findViewById(R.id.iv_loading);
        playstop = (ImageView) rootView.findViewById(R.id.btn_playstop);
        // playstop was bound on the line above, so the button can already show the pressed image
        // when the view is recreated during playback.
        if (activity.isPlaying) {
            pushPlayerButton();
        }
        instance = this;

        radioConsts = new RadioConsts(activity);
        mHandler = new Handler();

        bannerView = (ImageView) rootView.findViewById(R.id.radio_banner);
        musicArtView = (ImageView) rootView.findViewById(R.id.radio_music_art);
        tvCurrentSongTitle = (TextView) rootView.findViewById(R.id.current_song_title);
        tvCurrentSongArtist = (TextView) rootView.findViewById(R.id.current_song_artist);

        like = (ImageView) rootView.findViewById(R.id.btn_like);
        thumbsUp = (ImageView) rootView.findViewById(R.id.btn_thumbup);
        thumbsDown = (ImageView) rootView.findViewById(R.id.btn_thumbdown);

        // Looks up the same id as loadingIv, so animationTarget and loadingIv are one view; the
        // rotation runs on the loading image that setPlayButton sizes.
        animationTarget = (ImageView) rootView.findViewById(R.id.iv_loading);
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_around_center_point);

        playstop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Stopping also asks the activity to start its own repeating tasks (with true);
                // starting leaves that to the activity.
                if (activity.isPlaying) {
                    activity.stopRadio("ButtonClick");
                    activity.startRepeatingTasksOnStopPlayer(true);
                } else {
                    activity.startRadio("ButtonClick");
                }

            }
        });

        tracker = PlayerActivity.tracker;
        tracker.setScreenName("Player");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // SDK_INT > 8 means API 9 or later; older devices always take the intent fallback.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            this.canPresentShareDialog = FacebookDialog.canPresentShareDialog(activity,
                    FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
        } else {
            this.canPresentShareDialog = false;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each new view, restored from saved state or not, gets its sizing and listeners.
        setUI();
        // addListeners uses getView(), which is only non-null once onCreateView has returned.
        addListeners();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sizing is recomputed because orientation and display width change; setUI reads fresh
        // metrics on each call.
        setUI();
        super.onConfigurationChanged(newConfig);
    }

    public static PlayerFragment getInstance() {
        return instance;
    }

    public int dpToPx(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 5 dp at density 1.5
        // gives 7.5 + 0.5 = 8.0, so 8 px.
        return (int) (dp * scale + 0.5f);
    }

    private void setUI() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setPlayerLayout(metrics);
        setPlayButton(metrics);
    }

    private void setPlayerLayout(DisplayMetrics metrics) {
        // Looks up views through the activity, so the fragment's layout must already be attached;
        // this holds when setUI is reached from onActivityCreated or a configuration change.
        LinearLayout playerLayout = (LinearLayout) getActivity().findViewById(R.id.player_layout);
        FrameLayout playerWrapBottom = (FrameLayout) getActivity().findViewById(R.id.player_wrap_bottom);
        LayoutParams params = playerWrapBottom.getLayoutParams();
        int nw;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerLayout.setOrientation(LinearLayout.HORIZONTAL);
            // In landscape the bottom wrapper takes 55% of the screen width beside the rest, e.g.
            // 1280 px gives 704 px, with 5 dp right padding only.
            nw = (int) (0.55 * metrics.widthPixels);
            params.width = nw;
            playerWrapBottom.setLayoutParams(params);
            playerWrapBottom.setPadding(0, 0, dpToPx(5), 0);
        } else {
            playerLayout.setOrientation(LinearLayout.VERTICAL);
            params.width = LayoutParams.MATCH_PARENT;
            playerWrapBottom.setLayoutParams(params);
            playerWrapBottom.setPadding(dpToPx(5), 0, dpToPx(5), 0);
        }
    }

    private void setPlayButton(DisplayMetrics metrics) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int currentOrientation = getResources().getConfiguration().orientation;
        int nw;

        int padt = 10;
        int padb = 3;
        int add = 25;

        // Three width bands: up to 540 px gives top 10, bottom 3, add 25; 541 to 800 gives top 5,
        // bottom 3, add 25; above 800 gives top 4, bottom 4, add 30.
        if (metrics.widthPixels > 540) {
            padt = 5;
        }
        if (metrics.widthPixels > 800) {
            padt = 4;
            add = 30;
            padb = 4;
        }

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape size is 29.5% of width, e.g. 1280 px gives 377 px. The button and the
            // loading image get the same square, bottom-centred params, so the spinner sits
            // exactly over the button.
            nw = (int) (0.295 * metrics.widthPixels);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(nw, nw, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            playstop.setLayoutParams(lp);
            loadingIv.setLayoutParams(lp);

        } else {
            // Portrait size is half the width plus the band's extra, e.g. 720 px gives 360 + 25 =
            // 385 px square.
            nw = (metrics.widthPixels / 2) + add;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(nw, nw, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            playstop.setLayoutParams(lp);
            loadingIv.setLayoutParams(lp);
        }
        // Only the button gets the vertical padding; the loading image keeps its own.
        playstop.setPadding(0, padt, 0, padb);
    }

    public void pushPlayerButton() {
        // Posting to the UI thread lets callers on background threads change the button image.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playstop.setImageResource(R.drawable.btn_play_clicked);
            }
        });

    }

    public void unpushPlayerButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playstop.setImageResource(R.drawable.btn_play_normal);
            }
        });
    }

    AnimationDrawable frameAnimation;
    ImageView animationTarget = null;

    Animation animation = null;

    /**
     * Relies on animationTarget and animation from onCreateView; calling it before a view exists
     * would dereference null.
     */
    protected void startAnimation() {
        animationTarget.setVisibility(View.VISIBLE);
        animationTarget.startAnimation(animation);
    }

    protected void stopAnimation() {
        // The rotation is reset and cleared before hiding, so the next startAnimation begins from
        // the start.
        animation.reset();
        animationTarget.clearAnimation();
        animationTarget.setVisibility(View.GONE);
    }

    /**
     * Every field but the description comes from app resources or RadioConsts; only the
     * description depends on the song.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilderForLink(Song song) {
        return new FacebookDialog.ShareDialogBuilder(activity)
                .setName(getResources().getString(R.string.app_name))
                .setDescription(song.toMessage())
                .setApplicationName(getResources().getString(R.string.fb_app_name))
                .setPicture(radioConsts.getFbImageUrl())
                .setLink(radioConsts.getFbFakeShareUrl());
    }

    private void shareSongFB(Song song) {
        // The fallback text is the share URL with the song's share message appended in URL-encoded
        // form; newlines are removed before encoding and again from the whole body.
        if (!canPresentShareDialog) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = radioConsts.getFbFakeShareUrl();
            try {
                String enc = song.toShareMessage(activity).replaceAll("\n", "");
                shareBody += URLEncoder.encode(enc, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            shareBody = shareBody.replaceAll("\n", "");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // Only the first resolved activity whose class name contains "facebook" is launched;
            // if none matches, nothing starts and the method returns quietly.
            List<ResolveInfo> activityList = activity.getPackageManager().queryIntentActivities(sharingIntent, 0);
            for (final ResolveInfo app : activityList) {
                if (app.activityInfo.name.contains("facebook")) {
                    // This local shadows the activity field and holds the chosen app's
                    // ActivityInfo.
                    final ActivityInfo activity = app.activityInfo;
                    final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    sharingIntent.setComponent(name);
                    startActivity(sharingIntent);
                    break;
                }
            }
            return;
        }

        FacebookDialog shareDialog = createShareDialogBuilderForLink(song).build();
        // The handle from present() goes to the activity's UiLifecycleHelper so the dialog's
        // result can be matched when it comes back.
        uiHelper.trackPendingDialogCall(shareDialog.present());
    }

    @Override
    public void onPause() {
        // Removes pending callbacks and cancels any running banner task, so no refresh touches the
        // views while the fragment is paused.
        stopRepeatingTasks();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Loops are restarted on each resume, then the like state and song and banner views are
        // refreshed from the activity's current data.
        startRepeatingTasks();
        super.onResume();
        setLikeButtonState();
        updateUI();
        makeGemiusHit();
    }

    public void clearThumbsState() {
        thumbsUp.setBackgroundResource(R.drawable.thumbup);
        thumbsDown.setBackgroundResource(R.drawable.thumbdown);
    }

    public void setLikeButtonState() {
        // The like button is looked up again through the activity; until favourites are downloaded
        // it is half transparent (alpha 122 of 255) and disabled.
        like = (ImageView) getActivity().findViewById(R.id.btn_like);
        if (PlayerActivity.myFavoritesDownloaded) {
            like.setAlpha(255);
            like.setEnabled(true);
        } else {
            like.setAlpha(122);
            like.setEnabled(false);
        }
    }

    private void makeGemiusHit() {
    }

    private void checkSong() {
        // Membership uses Song's equals and hashCode on a copy of the favourites list.
        HashSet<Song> favorites = new HashSet<>(PlayerActivity.myFavorites);
        final Song song = PlayerActivity.currentSong;
        // check if currentSong in favorites
        if (favorites != null) {
            if (favorites.contains(song)) {
                // A song already in favourites shows as selected and can't be clicked, so it can't
                // be liked twice.
                like.setSelected(true);
                like.setClickable(false);
            } else {
                like.setSelected(false);
                like.setClickable(true);
            }
        }
    }

    private void shareSongOther(Song song) {
        String shareBody = song.toShareMessage(activity);

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        // The system chooser lists every app that takes plain text, titled with the via_other
        // string.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.via_other)));
    }

    void updateUI() {
        // The Handler was created on the UI thread in onCreateView, so both runnables run there in
        // posting order.
        mHandler.post(updateCurrentSongUI);
        mHandler.post(updateCurrentBannerUI);
    }

    public final Runnable updateCurrentSongUI = new Runnable() {
        @Override
        public void run() {
            // Thumbs are reset on every update, so a previous song's vote no longer shows, even
            // when there is no current song.
            clearThumbsState();

            if (PlayerActivity.currentSong != null) {
                tvCurrentSongTitle.setText(PlayerActivity.currentSong.getTitle());
                tvCurrentSongArtist.setText(PlayerActivity.currentSong.getArtist());
                musicArtView.setImageBitmap(PlayerActivity.currentSong.getImageBitmap());

                checkSong();
            }
        }
    };

    final Runnable updateCurrentBannerUI = new Runnable() {
        @Override
        public void run() {
            // With no banner bitmap, the previously shown banner stays.
            if (activity.bannerBitmap != null) {
                bannerView.setImageBitmap(activity.bannerBitmap);
            }
        }
    };

    void startRepeatingTasks() {
        mHandler.post(mStatusCheckerBanner);

        // The flipper is reset to its first child before the first flip runs.
        flipView.setDisplayedChild(0);
        mHandler.post(mFlipBanner);
    }

    void stopRepeatingTasks() {
        if (mBannerTask != null) {
            // Passing true allows the banner task's thread to be interrupted if it is running.
            mBannerTask.cancel(true);
        }

        mHandler.removeCallbacks(mStatusCheckerBanner);
        mHandler.removeCallbacks(mFlipBanner);
    }

    private void showPictureDialog() {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Button btnFacebook = (Button) dialog.findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (PlayerActivity.currentSong != null) {
                    shareSongFB(PlayerActivity.currentSong);

                }
                dialog.dismiss();
            }
        });

        Button btnOther = (Button) dialog.findViewById(R.id.btn_other);
        btnOther.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PlayerActivity.currentSong != null) {
                    shareSongOther(PlayerActivity.currentSong);

                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private Runnable mFlipBanner = new Runnable() {
        @Override
        public void run() {
            // Flip only when the song has its own art and a banner exists; with art but no banner,
            // stay on child 0; without song art, show child 1. Any case reschedules itself.
            if (PlayerActivity.currentSong != null && PlayerActivity.currentSong.hasImageUrl() && PlayerActivity.currentSong.hasImage()) {
                if (activity.bannerBitmap != null) {
                    AnimationFactory.flipTransition(flipView, AnimationFactory.FlipDirection.LEFT_RIGHT);
                } else {
                    flipView.setDisplayedChild(0);
                }
            } else {
                flipView.setDisplayedChild(1);
            }
            mHandler.postDelayed(mFlipBanner, mFlipInterval);
        }
    };


    Runnable mStatusCheckerBanner = new Runnable() {
        @Override
        public void run() {

            // The keyguard check and the banner task's creation and execute() run on this new
            // thread, not on the UI thread. A locked screen skips the refresh.
            Thread t = new Thread() {
                @Override
                public void run() {
                    KeyguardManager kgMgr = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean locked = kgMgr.inKeyguardRestrictedInputMode();
                    if (!locked) {
                        if (activity.appBitmaps != null) {
                            mBannerTask = new BannerAsyncTask(instance, bannerView);
                            mBannerTask.execute();
                        } else {
                            // Without app bitmaps the player closes and MainActivity starts in its
                            // place.
                            activity.finish();
                            Intent i = new Intent();
                            i.setClass(activity, MainActivity.class);
                            startActivity(i);
                        }
                    }
                }

            };
            t.start();
            // Rescheduled here on the UI thread, so a pause's removeCallbacks always finds it.
            mHandler.postDelayed(mStatusCheckerBanner, mIntervalBanner);
        }
    };

    public void setupChannelSpinner(ImageView btnChannels, Spinner channelsSpinner) {
        // The adapter lists every channel from the activity's stream response, in that response's
        // order.
        channelsSpinner.setAdapter(new StreamChannelAdapter(getActivity(), R.layout.stream_row, activity.streamsResponse.getAllChannels()));
        channelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The channels button takes the icon of the selected row.
                ImageView icon = (ImageView) selectedItemView.findViewById(R.id.icon);
                btnChannels.setImageDrawable(icon.getDrawable());

                // The main channel is set before the restart so that playback picks up the new
                // channel.
                activity.streamsResponse.setMainChannel(position);

                if (!channelsFirstShowing) {
                    activity.restartPlaying("Change Channel");
                    currentChannel = activity.streamsResponse.getMainChannel().getTitle();
                    updateUI();
                } else {
                    channelsFirstShowing = false;
                }

                // This event is sent for every selection, including the initial one.
                PlayerActivity.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Channels")
                        .setAction("Change Channel")
                        .setLabel(activity.streamsResponse.getMainChannel().getTitle())
                        .build());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Selects the row at the main channel's order; this matches the adapter only when order
        // equals list position.
        channelsSpinner.setSelection(activity.streamsResponse.getMainChannel().getOrder());
    }

    public void setupChannels() {
        // Only logs; setup continues either way.
        if (!radioConsts.hasChannels()) {
            Log.d("CHANNELS:", "NO!!!");
        }

        ImageView btnChannels = ((ImageView) getView().findViewById(R.id.btn_channels));
        // The button starts hidden and is handed to StreamChannelAsyncTask below.
        btnChannels.setVisibility(View.GONE);

        Log.d("Additional Channels", String.valueOf(activity.streamsResponse.hasAdditionalChannels()));

        if (activity.streamsResponse.hasAdditionalChannels()) {
            StreamChannelAsyncTask asyncTask = new StreamChannelAsyncTask(btnChannels, activity, this);
            asyncTask.execute();

            // On the first load the spinner isn't wired here.
            if (!activity.firstLoad) {
                Spinner channelsSpinner = (Spinner) getView().findViewById(R.id.spinner_channels);
                setupChannelSpinner(btnChannels, channelsSpinner);
            }
        }
    }

    private void addListeners() {
        ImageView share = (ImageView) getView().findViewById(R.id.btn_share);
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = PlayerActivity.currentSong;
                if (s != null) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ClickButton")
                            .setAction("Share")
                            .setLabel("PictureDialog")
                            .build());
                    showPictureDialog();
                }
            }
        });
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = PlayerActivity.currentSong;
                if (s != null) {
                    // Shows the button pressed while the like task runs; the task gets the button.
                    like.setPressed(true);
                    LikeSongAsyncTask likeSongTask = new LikeSongAsyncTask(activity, s, tracker, like);
                    likeSongTask.execute();
                }
            }
        });
        thumbsUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = PlayerActivity.currentSong;
                if (s != null) {
                    thumbsUp.setPressed(true);

                    // Highlights the chosen thumb and resets the other, so at most one vote shows.
                    thumbsUp.setBackgroundResource(R.drawable.thumbup_clicked);
                    thumbsDown.setBackgroundResource(R.drawable.thumbdown);

                    ThumbUpDown thumbSongTask = new ThumbUpDown(activity, s, tracker, thumbsUp);
                    thumbSongTask.execute();

                }
            }
        });
        thumbsDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Song s = PlayerActivity.currentSong;
                if (s != null) {
                    thumbsDown.setPressed(true);

                    // Mirror of the thumbs-up case, with the highlight moved to thumbs down.
                    thumbsUp.setBackgroundResource(R.drawable.thumbup);
                    thumbsDown.setBackgroundResource(R.drawable.thumbdown_clicked);

                    ThumbUpDown thumbSongTask = new ThumbUpDown(activity, s, tracker, thumbsDown);
                    thumbSongTask.execute();
                }
            }
        });

        // Channel setup runs last, after the button listeners are in place.
        setupChannels();
    }
}
