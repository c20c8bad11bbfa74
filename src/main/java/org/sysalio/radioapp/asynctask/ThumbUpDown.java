/*
 * Marks a song as liked through Utils.thumbSong on a worker thread, holding the image view pressed
 * and selected while the request runs. On success a toast says the song was added to favorites,
 * and the view stays selected and unclickable. On failure the view is made clickable again and
 * unselected.
 */
package org.sysalio.radioapp.asynctask;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.components.Utils;
import org.sysalio.radioapp.model.Song;

public class ThumbUpDown extends AsyncTask<Void, Void, Boolean> {

    private PlayerActivity context;
    private Song song;
    private Tracker tracker;

    private ImageView view;

    public ThumbUpDown(PlayerActivity context, Song song, Tracker tracker, ImageView view) {
        this.context = context;
        this.song = song;
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Disabling clicks stops a second request from starting while one is still running.
        view.setClickable(false);
        view.setPressed(true);
        view.setSelected(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return Utils.thumbSong(context, song, view);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (success) {
            Toast.makeText(this.context, song.toMessage() + " " + this.context.getString(R.string.added_to_favorites),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The three onPreExecute changes are reversed here so the user can try again.
            view.setSelected(false);
            view.setPressed(false);
            view.setClickable(true);
        }
    }
}
