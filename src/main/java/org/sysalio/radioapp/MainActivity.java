/*
 * Launcher screen that loads stream and branding data, then hands off to PlayerActivity. If a
 * PlayerActivity already exists, it finishes itself, passes on any push-notification redirect,
 * fetches streams and starts the player again. Otherwise it plays a loading animation and opens
 * RadioDataSource. It then starts a splash thread that calls getStream and then getBranding. Each
 * of those starts downloaderThread and joins it, so the two downloads run one after the other.
 * When both are done, the splash thread closes the database, finishes and launches PlayerActivity
 * with the StreamsResponse and any redirect extras.
 */
package org.sysalio.radioapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.makemyradio.radioappcore.R;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.components.FileHelper;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.database.RadioDataSource;
import org.sysalio.radioapp.database.Version;
import org.sysalio.radioapp.enums.VersionType;
import org.sysalio.radioapp.model.StreamsResponse;

public class MainActivity extends Activity
{
	private static MainActivity instance;
	public static Bitmap backgroundBitmap = null;
	private Thread splashThread = null;
	private Thread downloaderThread = null;
	private StreamsResponse streamsResponse;
	Context context;
	private RadioDataSource datasource;
	private DisplayMetrics metrics;
	private FileHelper fileHelper;
	private String redirectUrl;
	private int pushNotificationId;

	// Animation frame from drawable
	AnimationDrawable frameAnimation;
	private ImageView animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		instance = this;
		PlayerActivity container = PlayerActivity.getInstance();

		Bundle extras = getIntent().getExtras();
		redirectUrl = "";
		if (extras != null) {
			// PushNotificationId is read only when RedirectUrl is present, so the two always
			// travel together.
			if (extras.containsKey("RedirectUrl")) {
				redirectUrl = extras.getString("RedirectUrl");
				pushNotificationId = extras.getInt("PushNotificationId");
			}
		}

		if (container != null) {
			this.finish();
			if (redirectUrl.length() > 0) {
				container.redirectUrl = redirectUrl;
				container.pushNotificationId = pushNotificationId;

			}
			Intent i = new Intent();
			// getStream joins its worker, so this blocks the main thread until the stream download
			// ends.
			getStream();
			i.setClass(context, PlayerActivity.class);
			i.putExtra("streamsResponse", streamsResponse);
			startActivity(i);
		} else {

			RadioConsts radioConsts = new RadioConsts(context);
			// This default StreamsResponse is what PlayerActivity receives if the stream download
			// is empty or its JSON fails to parse.
			streamsResponse = new StreamsResponse(radioConsts);
			// get animation image from the loading image view

			animation = (ImageView) findViewById(R.id.loading_animation);
			animation.setBackgroundResource(R.drawable.anim_loading);

			// Get the background, which has been compiled to an AnimationDrawable
			// object.
			frameAnimation = (AnimationDrawable) animation.getBackground();

			// Start the animation.
			frameAnimation.start();
			fileHelper = new FileHelper(context);

			metrics = new DisplayMetrics();
			MainActivity.this.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			// Get tracker.
			Tracker tracker = ((RadioApp) getApplication())
					.getTracker(RadioApp.TrackerName.APP_TRACKER);
			tracker.setScreenName("Loading");
			tracker.send(new HitBuilders.AppViewBuilder().build());

			datasource = new RadioDataSource(this);
			datasource.open();
			splashThread = new Thread() {
				@Override
				public void run() {
					try {
						synchronized (this) {
							getStream();
							getBranding();
						}
					} finally {
						datasource.close();
						MainActivity.this.finish();
						Intent i = new Intent();
						i.setClass(context, PlayerActivity.class);
						i.putExtra("streamsResponse", streamsResponse);
						if (redirectUrl.length() > 0) {
							i.putExtra("RedirectUrl", redirectUrl);
							i.putExtra("PushNotificationId", pushNotificationId);
						}
						startActivity(i);
					}
				}
			};
			splashThread.start();
		}

		// Checked after both branches, so by now the splash thread may already be running.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("EXIT", false)) {
			this.finish();
		}
	}

	/**
	 * Scales by xdpi/160 rather than the logical density. For example, with xdpi 320 the factor is
	 * 2, so 10 dp becomes 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Inverse of dpToPx: with xdpi 320, 20 px gives 10 dp.
	 */
	public int pxToDp(int px) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(px
				/ (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Animation stop
		frameAnimation.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		frameAnimation.start();
	}

	// get imageurl by screen size
	private String getImageUrlByPixels(JSONObject curr) {
		String imageURL;
		if (metrics.widthPixels > 540) {
			imageURL = curr.optString("imageRetina");
		} else {
			imageURL = curr.optString("image");
		}
		return imageURL;
	}

	/**
	 * Downloads the branding JSON and uses only the first array element. It fetches a new
	 * background when there is no stored Branding version, when the stored URL differs, or when
	 * the internal file is missing. The version row is inserted or updated to the new URL. If only
	 * the file was missing, the row stays as it is. A JSONException is swallowed, leaving the old
	 * branding in place.
	 */
	public void getBranding() {
		downloaderThread = new Thread() {
			@Override
			public void run() {

				try {
					String result = "";
					RadioConsts radioConsts = new RadioConsts(context);
					String regURL = radioConsts.getBrandingUrl();
					kDataDownloader dl = new kDataDownloader(null, null, regURL);
					try {
						result = dl.download(true, context);
					} catch (UnknownHostException e) {
						showDialog(context, "NETWORK ERROR -1",
								getString(R.string.alert_ok));
						stopDl();
					}
					if (result != null && result.length() != 0) {
						JSONArray root = new JSONArray(result);
						JSONObject curr = (JSONObject) root.get(0);
						String imageURL = getImageUrlByPixels(curr);

						Version brandingVersion = datasource
								.getVersion(VersionType.Branding);
						if (brandingVersion == null
								|| (!brandingVersion.getValue().equals(imageURL))
								|| !fileHelper.getInternalBackgroundFile()
										.exists()) {
							String impression = curr.optString("impression");
							backgroundBitmap = FileHelper.getImageBitmap(
									imageURL, null);
							// The impression URL is fetched, but the returned value is not kept.
							FileHelper.getImageBitmap(impression, null);

							fileHelper.saveBackgroundToInternalStorage(backgroundBitmap);

							if (brandingVersion == null) {
								datasource.insertVersion(VersionType.Branding,
										imageURL);
							} else if (!brandingVersion.getValue().equals(
									imageURL)) {
								datasource.updateVersion(VersionType.Branding,
										imageURL);
							}

						}
					}
				} catch (JSONException e) {

				}
			}
		};

		// Starting and then joining makes the call synchronous for whoever calls getBranding.
		downloaderThread.start();
		try {
			downloaderThread.join();
		} catch (InterruptedException e) {
			Log.e("MainActivity", "Interrupted Exception");
		}
	}

	public void getStream() {
		downloaderThread = new Thread() {
			@Override
			public void run() {

				RadioConsts radioConsts = new RadioConsts(context);
				String result = "";
				String regURL = radioConsts.getStreamsUrl();
				Log.d("JSON_source: ", regURL);
				kDataDownloader dl = new kDataDownloader(null, null, regURL);
				try {
					result = dl.download(true, context);

				} catch (UnknownHostException e) {
					showDialog(context, "NETWORK ERROR -1",
							getString(R.string.alert_ok));
					stopDl();
				}

				if (result != null && result.length() != 0) {
					try {
						Log.d("JSON: ", result);
						// Dates in the stream JSON must match this pattern, or Gson throws
						// JsonSyntaxException, which is swallowed below.
						Gson gson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd HH:mm:ss").create();
						streamsResponse = gson.fromJson(result,
								StreamsResponse.class);
						streamsResponse.setMainStream(context);
						PlayerActivity player = PlayerActivity.getInstance();
						// Pushes the fresh response into a running player so it does not wait for
						// a new Intent.
						if (player != null) {
							player.streamsResponse = streamsResponse;
						}

					} catch (IllegalStateException e) {

					} catch (JsonSyntaxException e) {

					}
				}
			}
		};

		downloaderThread.start();
		try {
			downloaderThread.join();
		} catch (InterruptedException e) {
			Log.e("MainActivity", "Interrupted Exception");
		}
	}

	private void stopDl() {
		// Called from the download thread itself on an unknown host; a thread cannot join itself.
		if (downloaderThread != null && downloaderThread != Thread.currentThread()) {
			try {
				downloaderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callers run on worker threads, so the dialog is posted to the UI thread. It cannot be
	 * cancelled, and its button dismisses it and finishes this activity.
	 */
	private void showDialog(final Context context, final String message,
			final String buttonText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);
				// set alert message
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton(buttonText,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										finish();
									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show alert
				alertDialog.show();
			}
		});
	}
}
