/*
 * Keeps the static PlayerActivity.myFavorites list in line with the server, using a stored version
 * string to skip the download when nothing has changed. doInBackground compares the local
 * Favorites version with the one in activity.streamsResponse and reads from the database when they
 * match. Otherwise it downloads the list, rewrites the favorites table and records the new
 * version. onPostExecute sets myFavoritesDownloaded and refreshes the player fragment.
 * streamsResponse must be set before execution, or the task returns false at once.
 */
package org.sysalio.radioapp.asynctask;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.PlayerFragment;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.Utils;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.database.Version;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.Song;

public class FavoritesAsyncTask extends AsyncTask<Void, Boolean, Boolean> {

	PlayerActivity activity;
	
	public FavoritesAsyncTask(PlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
 
	@Override
	protected Boolean doInBackground(Void... params) {
		if (activity.streamsResponse == null) return false;

		// The shared list is cleared before any path fills it, so a failure before parsing leaves
		// it empty.
		PlayerActivity.myFavorites.clear();
		
		RadioDataSource datasource = new RadioDataSource(activity);
		datasource.open();
		Version localVersion = datasource.getVersion(VersionType.Favorites);

		String serverVersion = activity.streamsResponse.getFavoritesVersion();
		
		// Example: local "5" and server "5" read from the database; local "5" with server "6", or
		// no local row, leads to a download. A null server version also reads the database.
		if (serverVersion == null || (localVersion != null && localVersion.getValue().equals(serverVersion))) {
			PlayerActivity.myFavorites = datasource.getAllFavorites();
			datasource.close();
			return true;
		}
 
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		
		try {
			RadioConsts radioConsts = new RadioConsts(activity);
 
			// The device id is appended with "&", so the favorites URL must already carry a query
			// string.
			String regURL = radioConsts.getFavoritesUrl() + "&udid=" + Utils.getDeviceID(activity);
 
			kDataDownloader dl = new kDataDownloader(null, null, regURL);

			String result = null;
	 
			try {
                result = dl.download(true, activity);
			}
			catch (UnknownHostException eUnknownHost) {
				datasource.close();
				return false;
			}

            if (result == null){
                datasource.close();
                return false;
            }

            // An empty body leaves the stored favorites untouched and shows them, and still records
            // the server version, so later runs read them from the database.
            if (result.length() != 0) {
				// If parsing fails partway, the songs inserted so far stay in the table and the
				// version is not written, so the next run downloads again.
				datasource.deleteAllFavorites();
                PlayerActivity.myFavorites.clear();

                JSONArray jFavorites = new JSONArray(result);
				
				for (int i = 0; i < jFavorites.length(); i++) {
					// Each array element is taken as a string and parsed by Gson into a Song,
					// using the date format set above.
					Song song = gson.fromJson(jFavorites.getString(i), Song.class);
					PlayerActivity.myFavorites.add(song);
					datasource.insertFavorite(song);
				}
			} else {
				PlayerActivity.myFavorites = datasource.getAllFavorites();
			}
			
			// The first sync inserts the version row; later syncs update it.
			if (localVersion == null) {
				datasource.insertVersion(VersionType.Favorites, serverVersion);
			} else {
				datasource.updateVersion(VersionType.Favorites, serverVersion);
			}
			
			datasource.close();
		}
		catch (JSONException | JsonSyntaxException e) {
			datasource.close();
			return false;
		}
 
		return true;
	}
 
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

        FragmentManager fm = activity.getSupportFragmentManager();

		// The player fragment is refreshed only if it is currently registered under
		// PLAYER_FRAGMENT_TAG.
		if (result) {
			PlayerFragment fragmentPlayer = (PlayerFragment) fm.findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);
			PlayerActivity.myFavoritesDownloaded = true;
					
			if (fragmentPlayer != null) {
				fragmentPlayer.setLikeButtonState();
                fragmentPlayer.updateCurrentSongUI.run();
			}
		}
		else {
            PlayerActivity.myFavoritesDownloaded = false;
        }
	}
}
