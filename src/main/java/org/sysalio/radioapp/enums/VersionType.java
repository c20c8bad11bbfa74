package org.sysalio.radioapp.enums;

/**
 * Ordinals run from Branding 0 to NotReceivedRegularPushNotificationCheck 4. Add new values only
 * at the end.
 */
public enum VersionType
{
    // The order is very important
    // since the given value to database sets the id of the row and will be used throughout the app to identify it
    Branding, 
    Favorites,
    PushNotification,
    NotReceivedPushNotificationId,
    NotReceivedRegularPushNotificationCheck
}
