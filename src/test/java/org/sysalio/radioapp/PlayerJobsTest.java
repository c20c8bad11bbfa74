package org.sysalio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.makemyradio.radioappcore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's jobs, each run from the app's start against the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private Host host;
    private PlayerActivity player;

    @Before
    public void start() {
        host = new Host();
        player = host.start();
    }

    @After
    public void close() {
        host.close();
    }

    private int playImage() {
        ImageView play = player.findViewById(R.id.btn_playstop);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playAndStop() {
        View play = player.findViewById(R.id.btn_playstop);
        View loading = player.findViewById(R.id.iv_loading);
        play.performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.run(100);
        assertTrue(player.isPlaying);
        assertEquals(R.drawable.btn_play_clicked, playImage());
        assertTrue(host.runUntil(() -> loading.getVisibility() == View.GONE, 10000));
        assertFalse(PlayerActivity.isBuffering);

        play.performClick();
        host.run(100);
        assertFalse(player.isPlaying);
        assertEquals(R.drawable.btn_play_normal, playImage());
    }
}
