/*
 * Fetches the current banner description from the banner URL, downloads its image, and shows it in
 * the player screen's banner view with a click-through link. doInBackground reads the first entry
 * of the returned JSON array and picks the image variant by screen width. It loads both the image
 * and the impression URL through FileHelper with the activity's appBitmaps, and onPostExecute then
 * sets the bitmap and click handler on the main thread. An unknown host, an empty body or a JSON
 * error ends in false, which sets PlayerActivity.updateCurrentShow instead.
 */
package org.sysalio.radioapp.asynctask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.PlayerFragment;
import org.sysalio.radioapp.components.FileHelper;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.model.Banner;

public class BannerAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public ImageView bannerView;
    PlayerFragment fragment;
    PlayerActivity activity;
    private Banner banner;
    private Bitmap bannerBitmap;
    private DisplayMetrics metrics;

    public BannerAsyncTask(PlayerFragment fragment, ImageView bannerView) {
        this.fragment = fragment;
        this.activity = (PlayerActivity) fragment.getActivity();
        this.bannerView = bannerView;

        // Metrics are read here on the constructing thread and used later in the background by
        // getImageUrlByPixels.
        this.metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            RadioConsts radioConsts = new RadioConsts(activity);

            String regURL = radioConsts.getBannerUrl();

            kDataDownloader dl = new kDataDownloader(null, null, regURL);

            String result = null;
            try {
                result = dl.download(true, activity);
            }
            catch (UnknownHostException eUnknownHost) {
                return false;
            }

            // A null or empty body means there is no banner to show.
            if (result == null || result.length() <= 0) return false;

            JSONArray jArray = new JSONArray(result);

            // Only the first entry is used; an empty array makes get(0) throw a JSONException,
            // which returns false.
            JSONObject curr = (JSONObject) jArray.get(0);
            String imageURL = getImageUrlByPixels(curr);
            String clickURL = curr.optString("clickTag");
            String impressionURL = curr.optString("impression");

            banner = new Banner(imageURL, clickURL, impressionURL);

            // The impression URL goes through the same loader; the bitmap it returns is not kept.
            bannerBitmap = FileHelper.getImageBitmap(imageURL, activity.appBitmaps);
            FileHelper.getImageBitmap(banner.getImpURL(), activity.appBitmaps);

            Log.v("Tag", "mStatusCheckerBannerBitmap");

            return true;
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * Screens wider than 540 pixels get "imageRetina", others get "image": a 720-pixel width picks
     * imageRetina, and 540 or 480 picks image. optString gives an empty string when the key is
     * missing.
     */
    private String getImageUrlByPixels(JSONObject curr) {
        String imageURL;

        if (metrics.widthPixels > 540) {
            imageURL = curr.optString("imageRetina");
        }
        else {
            imageURL = curr.optString("image");
        }

        return imageURL;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (success) {
            bannerView.setImageBitmap(bannerBitmap);
            // The bitmap is also kept on the activity's bannerBitmap field.
            activity.bannerBitmap = bannerBitmap;

            // The click handler is set on fragment.bannerView, while the image goes on the
            // bannerView passed to the constructor.
            fragment.bannerView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A banner served without a click link opens nothing.
                    if (banner.getClickURL().length() > 0) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getClickURL())));
                    }
                }
            });
        }
        else {
            PlayerActivity.updateCurrentShow = true;
        }
    }
}
