/*
 * Reacts to connectivity broadcasts. When the extras report a network in the CONNECTED state, it
 * first asks PushNotificationHelper to check for notifications that were not received. Then,
 * through the PlayerActivity singleton, it restarts a stream that was playing, fetches favorites
 * if they never arrived, reloads streams that failed to load at startup and rebuilds the player
 * fragment's channels. With missing extras or network info, or a state other than CONNECTED,
 * nothing is done. Without a PlayerActivity instance only the notification check runs.
 */
package org.sysalio.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.sysalio.radioapp.MainActivity;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.PlayerFragment;
import org.sysalio.radioapp.asynctask.FavoritesAsyncTask;
import org.sysalio.radioapp.components.PushNotificationHelper;
import org.sysalio.radioapp.components.RadioConsts;

/**
 * Listener that handles network loss (stop streams) and connection reestablishment (restart streams).
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Listener for network intent, restarts a playing stream once the connection is back
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras =  intent.getExtras();

        if (extras != null) {
            // The network info is read from the extras under the EXTRA_NETWORK_INFO key; a missing
            // entry yields null and is treated like a non-connected state.
            NetworkInfo ni = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                PushNotificationHelper notificationHelper = new PushNotificationHelper(context);
                // Runs on every CONNECTED broadcast, even when no player instance exists.
                notificationHelper.checkNotReceivedCalls();

                PlayerActivity pl = PlayerActivity.getInstance();
                if (pl != null) {
                    if (pl.isPlaying) {
                        // A stream that was playing is stopped and then started again so it
                        // reopens over the new connection. The one-second sleep between the two
                        // calls blocks the receiver's thread, and an interrupt only ends the wait
                        // early.
                        pl.stopPlaying("NetworkLoss");
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ie) {
                        }

                        try {
                            // Any exception from the restart is printed and swallowed, so the
                            // favorites, streams and channel steps below still run.
                            pl.startPlaying("NetworkReconnect");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // While this static flag stays false, each CONNECTED broadcast starts a new
                    // FavoritesAsyncTask for the player.
                    if (!PlayerActivity.myFavoritesDownloaded) {
                        FavoritesAsyncTask favoritesAsyncTask = new FavoritesAsyncTask(pl);
                        favoritesAsyncTask.execute();
                    }

                    // A null stream name marks a streams response that was never filled, so the
                    // streams are requested again through the MainActivity instance.
                    if (pl.streamsResponse.getName() == null) {  //No internet during app startup, reload streams
                        MainActivity aMain = MainActivity.getInstance();
                        aMain.getStream();
                    }

                    RadioConsts radioConsts = new RadioConsts(pl);
                    // Channels are rebuilt only when logos are to be downloaded and the fragment
                    // tagged PLAYER_FRAGMENT_TAG is attached.
                    if (radioConsts.hasChannels() && !pl.streamsResponse.getDownloadLogos()) {
                        PlayerFragment playerFragment = (PlayerFragment) pl.getSupportFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);
                        if (playerFragment != null) {
                            playerFragment.setupChannels();
                        }
                    }
                }

            }
            else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            }
        }
    }

}
