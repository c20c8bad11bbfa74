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

        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                && intent.getIntExtra("state", -1) == 0) {
            PlayerActivity pl = PlayerActivity.getInstance();
            if (pl != null && pl.isPlaying) {
                pl.stopRadio("HeadsetUnplugged");
            }
        }
    }
}
