/*
 * Removes a song from the user's favorites on the server and then locally. While it runs, the
 * row's remove button is locked and a progress dialog is shown. The local database row is deleted
 * only after Utils.dislikeSong reports success, and only then is the song taken out of the
 * adapter.
 */
package org.sysalio.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.adapter.SongItemAdapter;
import org.sysalio.radioapp.components.Utils;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.model.Song;

public class DislikeSongAsyncTask extends AsyncTask<Void, Void, Boolean> {
	
	private PlayerActivity context;
	private Song song;
	private ProgressDialog dialog;
	private SongItemAdapter adapter;
	private Tracker tracker;
	private ImageButton button;
	
	public DislikeSongAsyncTask(PlayerActivity context, Song song, SongItemAdapter adapter, Tracker tracker, ImageButton button) {
		super();
		this.context = context;
		this.song = song;
		this.adapter = adapter;
		this.tracker = tracker;
		this.button = button;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// The button is locked before the request so repeated taps cannot start a second removal
		// of the same song.
		button.setPressed(true);
		button.setClickable(false);
		
		dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.remove_of_favorites_dialog));
        dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the main thread; on failure neither the database nor the adapter is touched.
		boolean success = Utils.dislikeSong(context, song);
		
		if (success) {
			RadioDataSource datasource = new RadioDataSource(context);
			datasource.open();
			datasource.deleteFavorite(song);
			datasource.close();
		}
		
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		
		dialog.dismiss();
		
		// On success the button is left unclickable since its song leaves the list; on failure it
		// becomes clickable again so the removal can be tried once more.
		if (success) {
			adapter.remove(song);
			adapter.notifyDataSetChanged();
			
			Toast.makeText(context, song.toMessage() + " " + context.getString(R.string.remove_of_favorites), Toast.LENGTH_SHORT).show();
			tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Dislike").setLabel("Successfully").build());
		} else {
			button.setClickable(true);
			Toast.makeText(context, context.getString(R.string.not_remove_of_favorites), Toast.LENGTH_SHORT).show();
			tracker.send(new HitBuilders.EventBuilder().setCategory("ClickButton").setAction("Dislike").setLabel("Unsuccessfully").build());
		}
	}

}
