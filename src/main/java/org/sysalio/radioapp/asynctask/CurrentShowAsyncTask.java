/*
 * Downloads the on-air information, stores its "show" value in the static
 * PlayerActivity.currentShow, and on success runs the activity's updateCurrentShowUI on the main
 * thread. The static updateCurrentShow flag ends false after a successful update and true after
 * any failure, including a null or empty body and a JSON error.
 */
package org.sysalio.radioapp.asynctask;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;

public class CurrentShowAsyncTask extends AsyncTask<Void, Void, Boolean> {

	PlayerActivity activity;
	
	public CurrentShowAsyncTask(PlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
 
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			RadioConsts radioConsts = new RadioConsts(activity);
 
			String regURL = radioConsts.getOnAirUrl();
 
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
 
			String result = null;
			try {
                result = dl.download(true, activity);
			}
			catch (UnknownHostException eUnknownHost) {
				return false;
			}

            if (result == null || result.length() <= 0) {
                return false;
            }

			JSONObject curr = new JSONObject(result);

            // A missing "show" key yields an empty string, which still counts as success.
            String name = curr.optString("show");

			PlayerActivity.currentShow = name;			
			return true;
		}
		catch (JSONException e) {
			return false;
		}
	}
 
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
            // The UI runnable is called directly here, so it runs on the main thread before the
            // flag is cleared.
            activity.updateCurrentShowUI.run();
            PlayerActivity.updateCurrentShow = false;
		}
		else {
			PlayerActivity.updateCurrentShow = true;
		}
	}
}
