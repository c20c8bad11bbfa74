/*
 * Downloads the station's contact details and either refreshes an open contact screen or opens
 * one. Given a ContactUsFragment, the task fills that fragment's layout on success and falls back
 * to a new player fragment on failure. Without one, it opens a ContactUsFragment on success and
 * only shows a toast on failure. The parsed details are stored in the static
 * PlayerActivity.contacts in the background before onPostExecute reads them.
 */
package org.sysalio.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.makemyradio.radioappcore.R;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.ContactUsFragment;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.PlayerFragment;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.model.Contacts;

public class ContactUsAsyncTask extends AsyncTask<Void, Void, Boolean> {

	PlayerActivity activity;
	private ProgressDialog dialog;
	private ContactUsFragment contactFragment;

	public ContactUsAsyncTask(PlayerActivity activity) {
		this.activity = activity;
		this.contactFragment = null;
	}

	public ContactUsAsyncTask(PlayerActivity activity, ContactUsFragment contactFragment) {
		this.activity = activity;
		this.contactFragment = contactFragment;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// This dialog is dismissed in onPostExecute on both success and failure.
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.loading_message));
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			RadioConsts radioConsts = new RadioConsts(activity);

			String regURL = radioConsts.getContactsUrl();

			kDataDownloader dl = new kDataDownloader(null, null, regURL);

			String result = null;

			try {
                result = dl.download(true, activity);
			}
			catch (UnknownHostException eUnknownHost) {
				return false;
			}

            // A null or empty body counts as a failure, just like an unknown host.
            if (result == null || result.length() == 0) return false;

			JSONObject curr = new JSONObject(result);

            // optString returns an empty string for a missing key, so absent fields become empty
            // instead of failing the parse.
            String name = curr.optString("name");
            String phone = curr.optString("phone");
            String email = curr.optString("email");
            String marketingEmail = curr.optString("marketing_email");
            String facebook = curr.optString("facebook");

			PlayerActivity.contacts = new Contacts(name, phone, email, marketingEmail, facebook);

			return true;
		}
		catch (JSONException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		dialog.dismiss();

		if (result) {
			if (contactFragment != null) {
				contactFragment.setupLinearLayout(PlayerActivity.contacts);
			} else {
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new ContactUsFragment()).commit();
			}
		} else {
			Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
			if (contactFragment != null) {
				// PLAYER_FRAGMENT_TAG lets other tasks find this fragment by tag.
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new PlayerFragment(), PlayerActivity.PLAYER_FRAGMENT_TAG).commit();
			}
		}
	}
}
