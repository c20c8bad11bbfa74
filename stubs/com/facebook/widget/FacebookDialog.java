// Stand-in for the Facebook SDK's native share dialog. No Facebook app is installed here, so
// canPresentShareDialog answers false and present() shows nothing; it only hands back the call.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FacebookDialog {

    private static final String TAG = "FacebookDialog";
    private static int nextRequestCode = 0xface;

    public enum ShareDialogFeature { SHARE_DIALOG }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    /** One presentation of a dialog, known by the request code its result comes back with. */
    public static class PendingCall {
        private final int requestCode;

        PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    private final Activity activity;
    private final Bundle params;

    private FacebookDialog(Activity activity, Bundle params) {
        this.activity = activity;
        this.params = params;
    }

    public PendingCall present() {
        synchronized (FacebookDialog.class) {
            Log.i(TAG, "no Facebook app to present the share dialog: " + params);
            return new PendingCall(nextRequestCode++);
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Bundle params = new Bundle();

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            params.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            params.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setApplicationName(String applicationName) {
            params.putString("applicationName", applicationName);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            params.putString("picture", picture);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            params.putString("link", link);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, new Bundle(params));
        }
    }
}
