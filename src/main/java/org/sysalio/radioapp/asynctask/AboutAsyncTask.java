/*
 * Fetches the station's about text on a background thread and stores it in the static
 * PlayerActivity.about while a progress dialog covers the activity. onPreExecute shows the dialog
 * and doInBackground downloads and parses the text. onPostExecute closes the dialog, then either
 * swaps AboutFragment into R.id.container or shows a connection toast.
 */
package org.sysalio.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.makemyradio.radioappcore.R;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.AboutFragment;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.model.AboutRadio;

/**
 * Loads the about page into PlayerActivity.about behind a progress dialog, then opens
 * AboutFragment. Failure only shows a toast, so the next tap fetches again.
 */
public class AboutAsyncTask extends AsyncTask<Void, Void, Boolean> {

	PlayerActivity activity;
	private ProgressDialog dialog;

	public AboutAsyncTask(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.loading_message));
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// An unknown host, a null or empty answer and JSON that does not parse all end as false.
		// PlayerActivity.about is replaced only on success.
		try {
			RadioConsts radioConsts = new RadioConsts(activity);

			kDataDownloader dl = new kDataDownloader(null, null, radioConsts.getAboutUrl());

			String result;
			try {
				result = dl.download(true, activity);
			}
			catch (UnknownHostException eUnknownHost) {
				return false;
			}

			if (result == null || result.length() == 0) return false;

			JSONObject curr = new JSONObject(result);
			// A missing body key gives an empty text rather than an error.
			PlayerActivity.about = new AboutRadio(curr.optString("body"));

			return true;
		}
		catch (JSONException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Dismissed before either branch, so the dialog also closes on failure.
		dialog.dismiss();

		if (result) {
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment()).commit();
		} else {
			Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
		}
	}
}
