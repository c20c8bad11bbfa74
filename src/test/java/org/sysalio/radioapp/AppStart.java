/*
 * Boots the app through Host and lets it run for a set time. It then prints what the player screen
 * shows: the on-air show, the current song, whether playback is on and the side menu's labels.
 * Last, it saves a screenshot of the whole window.
 */
package org.sysalio.radioapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.makemyradio.radioappcore.R;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test: surefire's default includes skip
 * it). Run with `mvn test -Dtest=AppStart`; -Dseconds=N keeps the app running N seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        PlayerActivity player = host.start();
        // The seconds system property defaults to 15, so the run lasts 15000 ms unless -Dseconds
        // is given.
        host.run(Long.getLong("seconds", 15) * 1000);

        System.out.println("On air:  " + text(player, R.id.current_show));
        System.out.println("Song:    " + text(player, R.id.current_song_title) + " / "
                + text(player, R.id.current_song_artist));
        ImageView play = player.findViewById(R.id.btn_playstop);
        // A play drawable created from btn_play_normal means the player is stopped; any other
        // drawable is taken as playing.
        System.out.println("Play:    " + (shadowOf(play.getDrawable()).getCreatedFromResId()
                == R.drawable.btn_play_normal ? "stopped (play shown)" : "playing (pressed)"));
        StringBuilder menu = new StringBuilder();
        for (int id : new int[] {R.id.live_tv_ll_click, R.id.favorites_ll_click, R.id.schedule_ll_click,
                R.id.contacts_ll_click, R.id.settings_ll_click, R.id.info_ll_click, R.id.exit_ll_click}) {
            ViewGroup entry = player.findViewById(id);
            // Collects only the TextView children of each menu entry, which skips its icons.
            for (int i = 0; i < entry.getChildCount(); i++) {
                if (entry.getChildAt(i) instanceof TextView) {
                    menu.append(" [").append(((TextView) entry.getChildAt(i)).getText()).append(']');
                }
            }
        }
        System.out.println("Menu:   " + menu);

        View screen = player.getWindow().getDecorView();
        // The window must already be laid out, since a zero width or height makes createBitmap
        // fail. The native graphics mode is what gives real pixels here.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/player.png");
        host.close();
    }

    private static String text(PlayerActivity player, int id) {
        return String.valueOf(((TextView) player.findViewById(id)).getText());
    }
}
