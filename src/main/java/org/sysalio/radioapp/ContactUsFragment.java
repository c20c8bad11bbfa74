/*
 * Lists five tappable contact rows (phone, email, Facebook, site, marketing email) taken from
 * PlayerActivity.contacts. When that static is null, a ContactUsAsyncTask is started and given
 * this fragment instead. onCreateView must run first so that llCont is set. onActivityCreated
 * stores the activity before showContacts, because getSiteName and getSiteUrl are passed it. A tap
 * on a row ends in clickContact, which picks an Intent from the row's type code.
 */
package org.sysalio.radioapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.asynctask.ContactUsAsyncTask;
import org.sysalio.radioapp.model.Contacts;

public class ContactUsFragment extends Fragment {
	private PlayerActivity activity;
	LinearLayout llCont;
	private Tracker tracker;

	public ContactUsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contactus,
				container, false);
		llCont = (LinearLayout) rootView.findViewById(R.id.contacts_ll);

		tracker = PlayerActivity.tracker;
		tracker.setScreenName("Contacts");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = (PlayerActivity) getActivity();
		showContacts();
	}

	/**
	 * Builds one row, a label plus icon, whose touch listener returns true for every event, so it
	 * handles taps itself. On down it marks the icon and label pressed. On up it clears them and
	 * calls clickContact with the type code, 1 to 5, given by setupLinearLayout.
	 */
	private View getSingleContact(String name, int iconId, final int type) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.single_contact, null);

		final TextView tv = (TextView) layout.findViewById(R.id.tv_contact);
		tv.setText(name);
		final ImageView iv = (ImageView) layout.findViewById(R.id.btn_contact);

		iv.setImageDrawable(getResources().getDrawable(iconId));

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					iv.setPressed(true);
					tv.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					iv.setPressed(false);
					tv.setPressed(false);
					clickContact(type);
				}
				return true;
			}
		});

		return layout;
	}

	/**
	 * Maps the row's type code to an action, reading the values again from PlayerActivity.contacts
	 * at tap time. Any code outside 1 to 5 does nothing.
	 */
	private void clickContact(int type) {

		switch (type) {
		case 1:
			// PHONE
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL only opens the dialer with "tel:" plus the phone number filled in, so
			// the user still has to place the call.
			phoneIntent.setData(Uri.parse("tel:"
					+ PlayerActivity.contacts.getPhone()));
			startActivity(phoneIntent);
			break;
		case 2:
			// MAIL
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			// EXTRA_EMAIL takes an array of recipients, here just the one address. The chooser
			// lets the user pick the mail app.
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { PlayerActivity.contacts.getEmail() });
			startActivity(Intent.createChooser(intent, "Send Email"));
			break;
		case 3:
			// The Facebook value is parsed as a URI and opened with ACTION_VIEW, so it must be a
			// full URI for a handler to be found.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(PlayerActivity.contacts.getFacebook())));
			break;
		case 4:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(PlayerActivity.contacts.getSiteUrl(activity))));
			break;
		case 5:
			Intent adIntent = new Intent(Intent.ACTION_SEND);
			adIntent.setType("text/html");
			adIntent.putExtra(
					Intent.EXTRA_EMAIL,
					new String[] { PlayerActivity.contacts
							.getMarketingEmail() });
			startActivity(Intent.createChooser(adIntent, "Send Email"));
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the rows at once when contacts are already cached, otherwise leaves it to the async
	 * task.
	 */
	private void showContacts() {
		Contacts cts = PlayerActivity.contacts;
		if (cts != null) {
			setupLinearLayout(cts);
		} else {
			ContactUsAsyncTask asyncTask = new ContactUsAsyncTask(activity,
					ContactUsFragment.this);
			asyncTask.execute();
		}
	}

	/**
	 * Appends the five rows in the fixed order that matches the type codes. llCont is not cleared
	 * first, so each call adds five more rows.
	 */
	public void setupLinearLayout(Contacts cts) {

		llCont.addView(getSingleContact(cts.getPhone(), R.drawable.cts_phone_clickable, 1));
		llCont.addView(getSingleContact(cts.getEmail(), R.drawable.cts_mail_clickable, 2));
		llCont.addView(getSingleContact(cts.getFacebookName(), R.drawable.cts_fb_clickable, 3));
		llCont.addView(getSingleContact(cts.getSiteName(activity), R.drawable.cts_web_clickable, 4));
		llCont.addView(getSingleContact(cts.getMarketingEmail(), R.drawable.cts_ad_clickable, 5));
	}

}
