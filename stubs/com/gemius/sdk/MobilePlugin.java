// Stand-in for the Gemius audience measurement SDK: only the preference names the app writes to.
package com.gemius.sdk;

public class MobilePlugin {

    public static final String SHARED_PREFS_NAME = "gemius_mobile_plugin";
    public static final String SERVERPREFIX = "server_prefix";
}
