/*
 * Adds a song to favorites through Utils.likeSong, showing the like view as selected and locked
 * while the request runs. On success the view stays selected and unclickable, and a toast and a
 * "Successfully" event follow. On failure, selected, pressed and clickable are all reverted, and a
 * toast and an "Unsuccessfully" event are sent.
 */
package org.sysalio.radioapp.asynctask;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.components.Utils;
import org.sysalio.radioapp.model.Song;

public class LikeSongAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private PlayerActivity context;
        private Song song;
        private Tracker tracker;
        private ImageView view;

        public LikeSongAsyncTask(PlayerActivity context, Song song, Tracker tracker, ImageView view) {
            super();
            this.context = context;
            this.song = song;
            this.tracker = tracker;
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The view takes its liked look before the request so the feedback is immediate;
            // onPostExecute undoes it only on failure.
            view.setClickable(false);
            view.setPressed(true);
            view.setSelected(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; the Boolean it returns decides which branch onPostExecute
            // takes.
            return Utils.likeSong(context, song);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                Toast.makeText(context, song.toMessage() + " " + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ClickButton")
                        .setAction("Like")
                        .setLabel("Successfully")
                        .build());
            } else {
                view.setSelected(false);
                view.setPressed(false);
                view.setClickable(true);

                Toast.makeText(context, context.getString(R.string.not_added_to_favorites), Toast.LENGTH_SHORT).show();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ClickButton")
                        .setAction("Like")
                        .setLabel("Unsuccessfully")
                        .build());
            }
        }
    }
