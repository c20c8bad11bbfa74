// Stand-in for the Facebook SDK's UiLifecycleHelper: follows the activity lifecycle (logging only,
// there are no login sessions here) and routes the result of a tracked share dialog call back to
// the given callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private static final String TAG = "UiLifecycleHelper";

    /** Session state listener; never called, as there are no sessions here. */
    public interface StatusCallback {}

    private final Activity activity;
    private final StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void onSaveInstanceState(Bundle outState) {}

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    /** Answers the tracked call when the request code is its own: RESULT_OK completes, anything else is an error. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || call.getRequestCode() != requestCode) return;
        pendingCall = null;
        Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (dialogCallback == null) return;
        if (resultCode == Activity.RESULT_OK) dialogCallback.onComplete(call, extras);
        else dialogCallback.onError(call, new Exception("Share dialog ended with result " + resultCode), extras);
    }
}
