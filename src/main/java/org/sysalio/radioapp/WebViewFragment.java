/*
 * Shows a web page inside the app for a URL passed in the fragment arguments, with a progress
 * dialog while it loads and analytics events for each outcome. onCreateView reads the
 * "RedirectUrl" and "PushNotificationId" arguments and sets up the WebView and its client.
 * onActivityCreated then starts the load, so the client is in place before the first request.
 * Links whose text lacks the site domain go to an external app, while links that contain it stay
 * in the view. A load error hides the page, records the notification id as not received, and swaps
 * the container back to a fresh PlayerFragment.
 */
package org.sysalio.radioapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.enums.VersionType;

public class WebViewFragment extends Fragment {

    private Activity activity;
    private ProgressDialog dialog;
    private String redirectUrl;
    /**
     * Id read from the arguments; it is written to the database only when a load fails.
     */
    private int pushNotificationId;
    private Tracker tracker;
    private WebView webview;
    /**
     * Set by onReceivedError and checked in onPageFinished, so a failed load sends a WebPageError
     * event but no InApp event; reset to false each time the view is created.
     */
    private boolean hasError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        webview = (WebView) rootView.findViewById(R.id.webview);
        redirectUrl = getArguments().getString("RedirectUrl");
        pushNotificationId = getArguments().getInt("PushNotificationId");

        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every ACTION_MOVE keeps drag gestures from reaching the WebView, so
                // the page cannot be scrolled by dragging; taps and other actions return false and
                // still reach it.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        WebSettings set = webview.getSettings();
        set.setJavaScriptEnabled(true);

        activity = getActivity();
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Passing true also drops the disk cache, so each visit fetches the page again.
        webview.clearCache(true);

        // The dialog stays up until onPageFinished or onDestroyView dismisses it.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.loading_message));
        dialog.show();

        hasError = false;

        // Get tracker.
        tracker = PlayerActivity.tracker;
        // PlayerActivity.tracker is a static field shared with the rest of the app; one screen hit
        // is sent per view creation.
        tracker.setScreenName("WebView");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RadioConsts radioConsts = new RadioConsts(activity);

                // The check is a plain substring test: a URL that mentions the site domain
                // anywhere, even in its query, stays in the WebView, and any other URL is handed
                // to the system as ACTION_VIEW and returns true so this view does not load it.
                if (url != null && !url.contains(radioConsts.getSiteDomain())) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this scheme; the link is not opened.
                    }
                    tracker.send(new HitBuilders.EventBuilder().setCategory("WebPageLoad").setAction("Redirect").setLabel(url).build());
                    return true;
                } else {
                    view.loadUrl(url);
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run more than once per visit, so the dialog is dismissed only
                // while it is still showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (!hasError) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("WebPageLoad").setAction("InApp").setLabel(url).build());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
                Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();

                WebViewFragment.this.webview.setVisibility(View.GONE);
                tracker.send(new HitBuilders.EventBuilder().setCategory("WebPageError").setAction(description).setLabel(failingUrl).build());

                // The failure is saved to the database before this fragment is replaced in
                // R.id.container.
                WebViewFragment.this.saveNotReceivedCallState();
                // PLAYER_FRAGMENT_TAG is the one FavoritesAsyncTask looks up to refresh the like
                // button.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new PlayerFragment(), PlayerActivity.PLAYER_FRAGMENT_TAG).commit();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, after onCreateView has built the view and attached its client and
        // the activity exists.
        webview.loadUrl(redirectUrl);
    }

    @Override
    public void onDestroyView() {
        // A page still loading leaves its progress dialog up; it goes with the view.
        dialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Saves the notification id under NotReceivedPushNotificationId with the flag false; each call
     * opens and closes its own data source.
     */
    private void saveNotReceivedCallState() {
        RadioDataSource datasource = new RadioDataSource(this.getActivity());
        datasource.open();

        datasource.saveNotReceivedNotificationCallState(VersionType.NotReceivedPushNotificationId, pushNotificationId, false);

        datasource.close();
    }
}
