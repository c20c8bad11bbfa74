/*
 * Fetches now-playing metadata for the activity's main stream on a worker thread and stores it in
 * the shared static PlayerActivity.currentSong, calling downloadImage on it there. It then
 * refreshes the player fragment and notification on the UI thread. doInBackground sets currentSong
 * before returning true, so onPostExecute reads it only after it has been replaced. An unresolved
 * host, an empty body or malformed JSON all return false, and onPostExecute then does nothing.
 */
package org.sysalio.radioapp.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.PlayerFragment;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.model.Song;
import org.sysalio.radioapp.model.Stream;

public class MetadataUrlAsyncTask extends AsyncTask<Void, Void, Boolean> 
	
{
	
	PlayerActivity activity;
	
	
	public MetadataUrlAsyncTask(PlayerActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		
		try
		{	
			
			// activity.streamsResponse must already be loaded, because its main stream is used
			// without a null check.
			Stream mainStream = activity.streamsResponse.getMainStream();
			
			String regURL = mainStream.getMetaUrl();
			Log.d("MetaURL is... ",mainStream.getMetaUrl());
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
				
			String result;
			try{
				// An unresolved host is treated as no network and ends the task with false instead
				// of propagating.
				result = dl.download(true,activity);
			} catch (UnknownHostException e){
				return false;
			}
				
			if (result!=null && result.length()>0){
					
				JSONObject curr = new JSONObject(result);
					
				// optString returns an empty string for a missing key, so a partial response still
				// yields a Song with empty fields rather than failing.
				String id = curr.optString("id");
				String artist = curr.optString("current_artist");
				String song = curr.optString("current_song");
				String image = curr.optString("image");
								
				// current song
				PlayerActivity.currentSong = new Song(artist,song);
				
				PlayerActivity.currentSong.setSongId(id);
				PlayerActivity.currentSong.setImageUrl(image);
				// This runs on the worker thread, so any blocking work it does stays off the UI
				// thread; onPostExecute later reads getImageBitmap().
				PlayerActivity.currentSong.downloadImage();
				
				return true;
			
			} else {
				return false;
			}
			
		} catch (JSONException e){
			return false;
		}

	}
		
	@Override
	protected void onPostExecute(Boolean success) 
	{
		super.onPostExecute(success);
		
		if (success)
		{
			
			// Will update the view, if we are not on other screen...the same with image
			PlayerFragment playerFragment = (PlayerFragment) activity.getSupportFragmentManager()
					.findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);

			// Null means the player fragment is not showing; the notification can still be
			// refreshed below.
			if (playerFragment != null)
			{
				// The Runnable is invoked directly because onPostExecute already runs on the UI
				// thread.
				playerFragment.updateCurrentSongUI.run();
				playerFragment.musicArtView.setImageBitmap(PlayerActivity.currentSong.getImageBitmap());
			}
			
			// The notification is refreshed only while playback is active.
			if (activity.isPlaying){
				activity.showNotification();
			}		
		}

	}
	
}
