/*
 * Downloads one push notification by id, stores its id as the local PushNotification version, and
 * on the UI thread shows it and sends an analytics event. In retry mode (notReceivedCallState) the
 * id is read from a stored NotReceivedPushNotificationId record instead, and the task returns
 * false if no such record exists. A failed download or parse stores the current id under that
 * record through saveNotReceivedCallState, so a later retry-mode run can fetch it again. A
 * successful fetch deletes the record.
 */
package org.sysalio.radioapp.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.makemyradio.radioappcore.R;

import java.net.UnknownHostException;

import org.sysalio.radioapp.components.PushNotificationHelper;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.database.Version;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.PushNotification;

public class PushNotificationEventAsyncTask extends AsyncTask<Void, Void, Boolean> {

	public final static int NOTIFICATION_ID = 44_210;

	PushNotification pushNotification;
	Context context;
	private Gson gson;
	private int notificationId;
	/**
	 * True means this run is a retry whose id comes from the database rather than from the
	 * constructor.
	 */
	private boolean notReceivedCallState;
	private Tracker tracker;
	/**
	 * Set only by saveNotReceivedCallState. It lets onPostExecute tell a recorded failure apart
	 * from an early exit when no retry record exists.
	 */
	private boolean notReceivedNow;

	public PushNotificationEventAsyncTask(Context context, int notificationId, boolean notReceivedRegularCallState) {
		this.context = context;
		// Date fields in the JSON must use this pattern. A mismatch throws inside fromJson, and
		// the catch-all in doInBackground turns that into a recorded failure.
		this.gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
		this.notificationId = notificationId;
		this.notReceivedCallState = notReceivedRegularCallState;

		GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(context);
		// Automatic activity tracking is disabled, so this tracker sends only the explicit events
		// built in onPostExecute.
		tracker = mGaInstance.newTracker(R.xml.app_tracker);
		tracker.enableAutoActivityTracking(false);
		this.notReceivedNow = false;
	}

	public PushNotificationEventAsyncTask(Context context, boolean notReceivedRegularCallState) {
		// With the flag true, doInBackground replaces notificationId with the stored id before
		// building the URL.
		this(context, 0, notReceivedRegularCallState);
	}

	public PushNotificationEventAsyncTask(Context context, int notificationId) {
		this(context, notificationId, false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		if (this.notReceivedCallState) {
			RadioDataSource datasourceCheck = new RadioDataSource(this.context);
			datasourceCheck.open();

			Version notReceivedVersion = datasourceCheck.getVersion(VersionType.NotReceivedPushNotificationId);
			datasourceCheck.close();

			if (notReceivedVersion == null) {
				return false;
			} else {
				// The stored value is the decimal id text written earlier by
				// saveNotReceivedCallState.
				this.notificationId = Integer.parseInt(notReceivedVersion.getValue());
			}
		}

		try {
			RadioConsts radioConsts = new RadioConsts(this.context);
			String regURL = radioConsts.getPushNotificationUrl(this.notificationId);
			kDataDownloader dl = new kDataDownloader(null, null, regURL);

			String result;
			try {
				result = dl.download(true, this.context);
			} catch (UnknownHostException e) {
				// Network failure is recorded so a later retry-mode run can fetch this id again.
				this.saveNotReceivedCallState();
				return false;
			}

			if (result == null || result.length() == 0) {
				this.saveNotReceivedCallState();
				return false;
			}

			// fromJson returns null for an empty or literal null document, and that case is
			// treated as a failure.
			this.pushNotification = gson.fromJson(result, PushNotification.class);
			if (this.pushNotification == null) {
				this.saveNotReceivedCallState();
				return false;
			}

			RadioDataSource datasource = new RadioDataSource(context);
			datasource.open();
			Version localVersion = datasource.getVersion(VersionType.PushNotification);
			// Removing the retry record on success stops later retry-mode runs from refetching
			// this notification.
			datasource.deleteVersion(VersionType.NotReceivedPushNotificationId);
			// No row exists before the first notification is stored, so the first one is inserted
			// and later ones are updated.
			if (localVersion == null) {
				datasource.insertVersion(VersionType.PushNotification, Integer.toString(pushNotification.getId()));
			} else {
				datasource.updateVersion(VersionType.PushNotification, Integer.toString(pushNotification.getId()));
			}

			datasource.close();

			return true;
		} catch (Exception e) {
			this.saveNotReceivedCallState();
			return false;
		}
	}

	/**
	 * Stores the current id with the flag set. In retry mode this is the id just read from the
	 * database, so the same record is written again.
	 */
	private void saveNotReceivedCallState() {
		this.notReceivedNow = true;

		RadioDataSource datasource = new RadioDataSource(context);
		datasource.open();
		datasource.saveNotReceivedNotificationCallState(VersionType.NotReceivedPushNotificationId, notificationId, true);
		datasource.close();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);

		String notReceivedCallStateString;

		// Action strings combine these values, e.g. a retry that succeeds sends "DismissedShown"
		// and a normal failed call sends "NormalNotShown".
		if(this.notReceivedCallState)
			notReceivedCallStateString = "Dismissed";
		else
			notReceivedCallStateString = "Normal";

		String timeString = PushNotificationHelper.currentDailyTimeString();

		if (success) {
			PushNotificationHelper notificationHelper = new PushNotificationHelper(context);
			notificationHelper.showNotification(this.pushNotification);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("PushNotificationEventCall")
					.setAction(notReceivedCallStateString + "Shown")
					.setLabel(timeString)
					.build());

		} else {
			// An early exit for a missing retry record leaves notReceivedNow false, so no event is
			// sent.
			if (notReceivedNow) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("PushNotificationEventCall")
						.setAction(notReceivedCallStateString + "NotShown")
						.setLabel(timeString)
						.build());
			}
		}
	}
}
