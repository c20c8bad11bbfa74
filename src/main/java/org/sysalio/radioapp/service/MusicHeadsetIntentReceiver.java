package org.sysalio.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.sysalio.radioapp.PlayerActivity;

/**
 * Stops the radio when headphones are unplugged. Registered by PlayerActivity while playing.
 */
public class MusicHeadsetIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration reports the old state, not a change.
        if (isInitialStickyBroadcast()) return;

        PlayerActivity pl = PlayerActivity.getInstance();
        if (intent.getIntExtra("state", -1) == 0 && pl.isPlaying) {
            pl.stopRadio("HeadsetUnplugged");
        }
    }
}
