/*
 * Handles taps on the media notification's buttons by comparing the broadcast's action string with
 * the PLAY and EXIT resource strings and acting on the current PlayerActivity instance. PLAY
 * toggles between stopRadio and startRadio based on isPlaying. EXIT stops a playing radio and
 * removes the notification, falling back to the service's static cancel when no player instance
 * exists. Cases with no known song or no player are reported as analytics events.
 */
package org.sysalio.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.RadioApp;

/**
 * Listener that receives notifications action like play button and stop
 */
public class NotificationIntentReceiver extends BroadcastReceiver {

	/**
	 * Handle next actions:
	 * - Play and Pause button on notification
	 * - Stop playing
	 * - Cancel notification
	 * @param context Current context 
	 * @param intent Intent that has the clicked action 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		Resources resources = context.getResources();
        PlayerActivity pl = PlayerActivity.getInstance();

        // With no player instance a PLAY tap is ignored; an action matching neither string does
        // nothing.
        if (action.equals(resources.getString(R.string.NOTIFICATION_ACTION_PLAY))) {
			if (pl != null) {
				if (pl.isPlaying) {
                    pl.stopRadio("Notification Click");
                }
				else {
                    pl.startRadio("Notification Click");
                }
			}
        }
		else if (action.equals(resources.getString(R.string.NOTIFICATION_ACTION_EXIT))) {
			if (pl != null) {
                // With a known song, exit stops the radio only if it is playing; with a null
                // currentSong, an analytics event is sent instead and nothing is stopped.
                if (PlayerActivity.currentSong != null) {
                    if (pl.isPlaying) {
                        pl.stopRadio("Notification Exit");
                    }
                }
                else {
                    Tracker mTracker = ((RadioApp) context.getApplicationContext()).getTracker(RadioApp.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Music Notification").setAction("Exit").setLabel("CurrentSong is null").build());
                }

				pl.cancelNotification();
			}
			else {
				// Without a player instance the notification is cancelled by its fixed id through
				// the static helper, which needs only a context.
				NotificationsService.cancelNotification(context);
                Tracker mTracker = ((RadioApp) context.getApplicationContext()).getTracker(RadioApp.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Music Notification").setAction("Exit").setLabel("PlayerActivity is null").build());
			}
		}
	}

}
