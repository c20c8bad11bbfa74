/*
 * Polls the server for the last active push notification and compares its id with the locally
 * stored PushNotification version. If no version is stored or the ids differ, it hands the
 * notification to PushNotificationHelper on the UI thread. Download and parse failures are
 * recorded under NotReceivedRegularPushNotificationCheck, and a run built with the flag true goes
 * ahead only if that record exists. A completed comparison deletes the record.
 */
package org.sysalio.radioapp.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.UnknownHostException;

import org.sysalio.radioapp.components.PushNotificationHelper;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.database.Version;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.PushNotificationLastActive;

public class PushNotificationRegularCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {


	private PushNotificationLastActive activeNotification;
	Context context;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the background
	 * step completes.
	 */
	private boolean makePush;
	private Gson gson;
	private boolean notReceivedCallState;
	private boolean notReceivedNow;

	public PushNotificationRegularCheckAsyncTask(Context context) {
		this(context, false);
	}

	public PushNotificationRegularCheckAsyncTask(Context context, boolean notReceivedRegularCallState) {
		this.context = context;
		this.makePush = false;
		this.gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();

		this.notReceivedCallState = notReceivedRegularCallState;
		this.notReceivedNow = false;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		if (this.notReceivedCallState) {
			RadioDataSource datasourceCheck = new RadioDataSource(this.context);
			datasourceCheck.open();

			Version notReceivedVersion = datasourceCheck.getVersion(VersionType.NotReceivedRegularPushNotificationCheck);
			datasourceCheck.close();

			if (notReceivedVersion == null) {
				// In retry mode with no stored failure there is nothing to retry, and
				// notReceivedNow stays false.
				return false;
			}
		}

		try {
			RadioConsts radioConsts = new RadioConsts(this.context);
			String regURL = radioConsts.getLastActivePushNotificationUrl();
			kDataDownloader dl = new kDataDownloader(null, null, regURL);

			String result;
			try {
				result = dl.download(true, this.context);
			} catch (UnknownHostException e) {
				this.saveNotReceivedCallState();
				return false;
			}

			if (result == null || result.length() == 0) {
				this.saveNotReceivedCallState();
				return false;
			}

			// An empty JSON array means no notification is active. It counts as success with
			// makePush false, so nothing is shown and no failure is recorded.
			if (result.equalsIgnoreCase("[]"))
				return true;

			this.activeNotification = gson.fromJson(result, PushNotificationLastActive.class);
			// A null result from fromJson is likewise a success with nothing to push.
			if (this.activeNotification == null) {
				return true;
			}

			RadioDataSource datasource = new RadioDataSource(context);
			datasource.open();
			Version localVersion = datasource.getVersion(VersionType.PushNotification);
			datasource.deleteVersion(VersionType.NotReceivedRegularPushNotificationCheck);

			// Example: stored "12" and server id 13 gives "13" not equal to "12", so makePush is
			// true; with server id 12 it stays false and nothing is pushed again.
			if (localVersion == null)
				makePush = true;
			else if (!(localVersion.getValue().equals(Integer.toString(activeNotification.getId()))))
				makePush = true;

			datasource.close();

			return true;
		} catch (Exception e) {
			this.saveNotReceivedCallState();
			return false;
		}
	}

	private void saveNotReceivedCallState() {
		this.notReceivedNow = true;

		RadioDataSource datasource = new RadioDataSource(context);
		datasource.open();
		// Stores a fixed value of 1 with the flag; a retry-mode run checks only whether the record
		// exists.
		datasource.saveNotReceivedNotificationCallState(VersionType.NotReceivedRegularPushNotificationCheck, 1, true);
		datasource.close();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);

		if (success) {
			if (makePush) {
				PushNotificationHelper notificationHelper = new PushNotificationHelper(context);
				// Reached only on success with a changed or first-seen id.
				notificationHelper.setPushNotification(activeNotification);
			}
		} else {
			if (notReceivedNow) {

			}
		}
	}
}
