// Stand-in for the Facebook SDK's UiLifecycleHelper: follows the activity lifecycle and does
// nothing, as there are no Facebook sessions or dialogs here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    /** Session state listener; never called, as there are no sessions here. */
    public interface StatusCallback {}

    public UiLifecycleHelper(Activity activity, StatusCallback callback) {}

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {}
}
