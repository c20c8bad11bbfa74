package org.sysalio.radioapp.model;

/**
 * A push notification as answered by the server (filled by Gson); url is the page to open.
 */
public class PushNotification {

    private int id;
    private String title;
    private String message;
    private String url;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
