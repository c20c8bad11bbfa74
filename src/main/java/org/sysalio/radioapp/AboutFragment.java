/*
 * Shows the radio's about text in a WebView and records an "About" screen view with the shared
 * analytics tracker. The HTML is the body from PlayerActivity.about wrapped between two string
 * resources, loaded with a transparent background.
 */
package org.sysalio.radioapp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.model.AboutRadio;

@SuppressLint("NewApi")
public class AboutFragment extends Fragment {

	WebView webView;
	private Tracker tracker;

	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container,
				false);
		// Read from a static on PlayerActivity; it must be set before this view is built, since
		// getBody() is called with no null check.
		AboutRadio aboutRadio = PlayerActivity.about;
		webView = (WebView) rootView.findViewById(R.id.vview);
		webView.loadDataWithBaseURL("",
				getString(R.string.html_start) + aboutRadio.getBody()
						+ getString(R.string.html_end), "text/html", "UTF-8",
				"");
		// The transparent background and the software layer (API 11 and up) are set here and
		// applied again in onPageFinished once the page has loaded.
		webView.setBackgroundColor(0x00000000);
		if (android.os.Build.VERSION.SDK_INT >= 11)
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setBackgroundColor(0x00000000);
				if (android.os.Build.VERSION.SDK_INT >= 11)
					webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
		});

		// The tracker also comes from a PlayerActivity static, so it must be set before this
		// fragment is shown.
		tracker = PlayerActivity.tracker;
		tracker.setScreenName("About");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

}
