/*
 * A bindable service that posts one media-style notification under a fixed id and keeps a media
 * session for it. Creating the service builds and shows the notification from the current
 * PlayerActivity state. The notification is cancelled when the task is swiped away or the service
 * is destroyed, and the session is released on destroy. showNotification works in order:
 * changeBackgroundStyle sets session artwork on Lollipop and later, setupNotificationBuilder
 * applies default title, text and icons, and setupNotificationAction adds play/pause and exit
 * buttons as broadcasts whose action strings NotificationIntentReceiver compares against.
 */
package org.sysalio.radioapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;

import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.MainActivity;
import org.sysalio.radioapp.PlayerActivity;

/**
 * Service to set notifications on the Notification bar
 *
 */
public class NotificationsService extends Service {

	/**
	 * The same id is used by notify and cancel, so each showNotification call replaces the shown
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 44209;
	private final IBinder mBinder = new NotificationBinder();
	/**
	 * Created on first use on Lollipop and later and reused afterwards; it stays null on older
	 * versions, hence the null check in onDestroy.
	 */
	private MediaSessionCompat mediaSession;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The notification is built once at creation; later player state changes need another
		// showNotification call, for example through the binder.
		showNotification();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		//Called if swiped up in the recent task window
        cancelNotification(this);
	}

	@Override
	public void onDestroy() {
        cancelNotification(this);
        if (mediaSession != null) {
            mediaSession.release();
        }
		super.onDestroy();
	}

    /**
     * Cancel already set notifications
     *
     * @param context   Current context
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Static so receivers can remove the notification without a service instance.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
	 * Shows a notification on the topbar for the media player.
	 */
	@SuppressWarnings({ "deprecation", "static-access" })
	public void showNotification() {
        PlayerActivity pl = PlayerActivity.getInstance();

        // The style is built first because setupNotificationBuilder attaches it to the builder.
        NotificationCompat.MediaStyle mediaStyle = changeBackgroundStyle(pl);
        // Indices follow the order actions are added below: play/pause is 0, exit is 1. Without a
        // player only the exit action is added, as 0.
        mediaStyle.setShowActionsInCompactView(pl != null ? new int[] {0, 1} : new int[] {0});

        NotificationCompat.Builder mBuilder = setupNotificationBuilder(mediaStyle);

        // Song title, artist and image replace the defaults only when a song is playing, the
        // streams response exists and its main stream has getMetaAuto set. Otherwise the defaults
        // stay. The pause and play icons both send the same PLAY action, which the receiver turns
        // into a toggle.
        if (pl != null) {
			if (pl.isPlaying) {
				if (PlayerActivity.currentSong != null) {
                    if (pl.streamsResponse != null) {
                        if (pl.streamsResponse.getMainStream().getMetaAuto()) {
                            if (PlayerActivity.currentSong.hasImageUrl()) {
                                mBuilder.setLargeIcon(PlayerActivity.currentSong.getImageBitmap());
                            }
                            mBuilder.setContentTitle(PlayerActivity.currentSong.getTitle());
                            mBuilder.setContentText(PlayerActivity.currentSong.getArtist());
                        }
                    }
				}
                setupNotificationAction(mBuilder, getResources().getString(R.string.NOTIFICATION_ACTION_PLAY), R.drawable.widget_pause);
			}
			else {
                setupNotificationAction(mBuilder, getResources().getString(R.string.NOTIFICATION_ACTION_PLAY), R.drawable.widget_play);
            }
        }

        // The exit action is always added, and added last, which matches the compact-view indices
        // chosen above.
        setupNotificationAction(mBuilder, getResources().getString(R.string.NOTIFICATION_ACTION_EXIT), R.drawable.widget_close_icon);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtras(new Bundle());
        // Tapping the notification body opens MainActivity as a launcher intent carrying an empty
        // extras bundle.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        mBuilder.setContentIntent(resultPendingIntent);

        Notification note = mBuilder.build();
        if (pl != null) {
            if (pl.isPlaying) {
                note.flags |= Notification.FLAG_ONGOING_EVENT;		//Make it a ongoing notification, so it can't be deleted
            }
        }

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, note);

	}

    /**
     * Returns a MediaStyle. On Lollipop and later it puts album art into the session metadata and
     * links the style to the session token; on older versions the style is returned without a
     * session.
     */
    private NotificationCompat.MediaStyle changeBackgroundStyle(PlayerActivity pl) {
        NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();

        //From Lollipop on the background artwork comes from the media session
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One session serves every call, and its token is attached to the style.
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(this, "media tag");
            }
            MediaMetadataCompat.Builder mediaSessionMetaDataBuilder = new MediaMetadataCompat.Builder();

            // The song's own bitmap is used only when playing, the song has an image, the streams
            // response exists and its main stream has getMetaAuto set. Every other branch falls
            // back to the default_artwork resource.
            if (pl != null) {
                if (pl.isPlaying) {
                    if (PlayerActivity.currentSong != null) {
                        if (PlayerActivity.currentSong.hasImage()) {
                            if (pl.streamsResponse != null) {
                                if (pl.streamsResponse.getMainStream().getMetaAuto()) {
                                    mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, PlayerActivity.currentSong.getImageBitmap());
                                }
                                else {
                                    mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork));
                                }
                            }
                            else {
                                mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork));
                            }
                        }
                        else {
                            mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork));
                        }
                    }
                    else {
                        mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork));
                    }
                }
                else {
                    mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork));
                }
            }
            else {
                mediaSessionMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.default_artwork));
            }
            // Each call replaces the session metadata, so the artwork follows the latest
            // showNotification.
            mediaSession.setMetadata(mediaSessionMetaDataBuilder.build());
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }

        return mediaStyle;
    }

    private NotificationCompat.Builder setupNotificationBuilder(NotificationCompat.MediaStyle mediaStyle) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.icon_notification);
        mBuilder.setContentTitle(this.getString(R.string.app_name));
        mBuilder.setContentText(this.getString(R.string.app_metatitle));
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.default_big_icon));
        mBuilder.setOngoing(true);
        // setWhen(0) fixes the timestamp. These defaults stay unless showNotification overwrites
        // title, text or large icon.
        mBuilder.setWhen(0);
        mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_color));

        mBuilder.setStyle(mediaStyle);

        return mBuilder;
    }

    private void setupNotificationAction(NotificationCompat.Builder mBuilder, String notificationAction, int iconDrawable) {
        Intent receive = new Intent();
        receive.setAction(notificationAction);
        // Every action uses request code 12345 with FLAG_UPDATE_CURRENT. Play and exit differ in
        // action, so each gets its own PendingIntent, while repeated calls for one action update
        // the existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationsService.this, 12345, receive, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(iconDrawable, notificationAction, pendingIntent);
    }

    /**
	 * Binder to communicate between the player activity and this service.
	 *
	 */
	public class NotificationBinder extends Binder {
		/**
		 * Returns an instance of this service
		 * @return An instance of this service
		 */
		public NotificationsService getService() {
	        // Returns the enclosing service so a bound client can call showNotification directly.
	        return NotificationsService.this;
	    }
	}
}
