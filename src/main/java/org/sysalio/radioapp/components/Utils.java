package org.sysalio.radioapp.components;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.makemyradio.radioappcore.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.model.Song;

public class Utils {

    private static final String UTF8_BOM = "\uFEFF";

    public static String removeUTF8BOM(String s) {
        if (s != null && s.startsWith(UTF8_BOM)) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Null, empty and blank strings count as empty.
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The phone's device id; needs READ_PHONE_STATE.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Adds the song to the favorites on the server. The answered favorite is added to
     * PlayerActivity.myFavorites; the local favorites table is not touched.
     */
    public static boolean likeSong(PlayerActivity context, Song song) {
        RadioConsts radioConsts = new RadioConsts(context);
        String url = addParams(radioConsts.getLikeUrl(), "udid", getDeviceID(context),
                "song_id", song.getSongId(), "artist", song.getArtist(), "title", song.getTitle(),
                "image", song.getImageUrl());
        String result = call(url, context);
        if (result == null) return false;

        try {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            Song favorite = gson.fromJson(result, Song.class);
            if (favorite == null) return false;
            PlayerActivity.myFavorites.add(favorite);
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Removes the favorite (by its favorite id) on the server.
     */
    public static boolean dislikeSong(PlayerActivity context, Song song) {
        RadioConsts radioConsts = new RadioConsts(context);
        String url = addParams(radioConsts.getDislikeUrl(), "udid", getDeviceID(context),
                "id", song.getFavoriteId());
        return call(url, context) != null;
    }

    /**
     * Votes up when view is the thumb up button, otherwise down.
     */
    public static boolean thumbSong(PlayerActivity context, Song song, ImageView view) {
        RadioConsts radioConsts = new RadioConsts(context);
        String vote = (view != null && view.getId() == R.id.btn_thumbup) ? "up" : "down";
        String url = addParams(radioConsts.getThumbUrl(), "udid", getDeviceID(context),
                "song_id", song.getSongId(), "artist", song.getArtist(), "title", song.getTitle(),
                "vote", vote);
        return call(url, context) != null;
    }

    /**
     * Returns the answer, or null when there is none or it is empty.
     */
    private static String call(String url, Context context) {
        try {
            String result = new kDataDownloader(null, null, url).download(true, context);
            return (result == null || result.length() == 0) ? null : result;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Appends "&name=value" pairs, URL-encoded, to a URL that already carries a query, as
     * FavoritesAsyncTask does. A null value is sent empty.
     */
    private static String addParams(String url, String... pairs) {
        StringBuilder sb = new StringBuilder(url);
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append('&').append(pairs[i]).append('=').append(encode(pairs[i + 1]));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void showMessageOKCancel(Context context, String message,
                                           DialogInterface.OnClickListener okListener,
                                           DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create()
                .show();
    }
}
