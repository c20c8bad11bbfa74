package org.sysalio.radioapp.model;

/**
 * Id of the currently active push notification (filled by Gson).
 */
public class PushNotificationLastActive {

    private int id;

    public int getId() {
        return id;
    }
}
