package org.sysalio.radioapp.components;

import android.content.Context;

import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.model.Stream;

/**
 * The station settings, read from the strings in res/values/settings.xml.
 */
public class RadioConsts {

    private Context context;

    public RadioConsts(Context context) {
        this.context = context;
    }

    private String get(int resId) {
        return context.getResources().getString(resId);
    }

    public String getStreamsUrl() {
        return get(R.string.STREAMS_URL);
    }

    public String getBrandingUrl() {
        return get(R.string.BRANDING_URL);
    }

    public String getBannerUrl() {
        return get(R.string.BANNER_URL);
    }

    public String getContactsUrl() {
        return get(R.string.CONTACTS_URL);
    }

    public String getAboutUrl() {
        return get(R.string.ABOUT_URL);
    }

    public String getOnAirUrl() {
        return get(R.string.ON_AIR_URL);
    }

    public String getScheduleUrl() {
        return get(R.string.SCHEDULE_URL);
    }

    /**
     * Already carries a query string; callers append "&udid=...".
     */
    public String getFavoritesUrl() {
        return get(R.string.FAVORITES_URL);
    }

    public String getLikeUrl() {
        return get(R.string.LIKE_URL);
    }

    public String getDislikeUrl() {
        return get(R.string.DISLIKE_URL);
    }

    public String getThumbUrl() {
        return get(R.string.THUMB_URL);
    }

    public String getLastActivePushNotificationUrl() {
        return get(R.string.PUSH_LAST_ACTIVE_URL);
    }

    public String getPushNotificationUrl(int id) {
        return get(R.string.PUSH_NOTIFICATION_URL) + id;
    }

    /**
     * "user:password" for the basic authentication of the API calls.
     */
    public String getAppPassword() {
        return get(R.string.APP_PASSWORD);
    }

    public String getSiteDomain() {
        return get(R.string.SITE_DOMAIN);
    }

    /**
     * The show name displayed until the on-air show has been fetched.
     */
    public String getCurrentShow() {
        return get(R.string.DEFAULT_SHOW);
    }

    public boolean hasLiveTv() {
        return !Utils.isEmptyString(getLiveTvUrl());
    }

    public String getLiveTvUrl() {
        return get(R.string.LIVE_TV_URL);
    }

    public boolean hasChannels() {
        return Boolean.parseBoolean(get(R.string.HAS_CHANNELS));
    }

    public String getFbImageUrl() {
        return get(R.string.FB_IMAGE_URL);
    }

    /**
     * The share page; the URL-encoded share text is appended to it.
     */
    public String getFbFakeShareUrl() {
        return get(R.string.FB_SHARE_URL);
    }

    /**
     * The stream played when the stream list could not be loaded. It is titled with the default
     * sound quality, so the settings screen can still offer it.
     */
    public Stream getDefaultStream() {
        return new Stream(get(R.string.default_sound_quility), get(R.string.DEFAULT_STREAM_URL),
                get(R.string.DEFAULT_STREAM_FORMAT), get(R.string.DEFAULT_STREAM_META_URL));
    }
}
