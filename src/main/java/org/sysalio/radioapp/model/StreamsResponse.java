/*
 * Holds the channel list read by Gson through its JSON keys, along with the current choice of
 * channel and stream. Channels are merged into one cached list on first use, and each is given its
 * position as its order, so an order value doubles as an index for setMainChannel. The main stream
 * is chosen from the user's sound-quality preference, whose value is matched against stream
 * titles. Logos for every channel are downloaded together, and the result is remembered.
 */
package org.sysalio.radioapp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;
import com.makemyradio.radioappcore.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.sysalio.radioapp.UserSettingActivity;
import org.sysalio.radioapp.components.RadioConsts;

public class StreamsResponse implements Serializable {

	private static final long serialVersionUID = 1791470935699617463L;

	private String name;

	private String favoritesVersion;

	@SerializedName("main_channel")
	private StreamChannel mainChannel;

	@SerializedName("additional_channels")
	private List<StreamChannel> additionalChannels;

	private List<StreamChannel> allChannels;

	private boolean downloadLogos = false;

	public StreamsResponse(RadioConsts radioConsts) {
		mainChannel = new StreamChannel(radioConsts);
	}


	public String getName() {
		return name;
	}

	public String getFavoritesVersion() {
		return favoritesVersion;
	}

	public List<StreamChannel> getAllChannels() {
		// The main channel gets order 0 and additional channels 1, 2 and so on, matching their
		// list index; the list is cached, so replacing mainChannel later does not reorder it.
		if (allChannels == null) {
			allChannels = new ArrayList<StreamChannel>();
			int order = 0;
			if (mainChannel != null) {
				mainChannel.setOrder(order);
				order++;
				allChannels.add(mainChannel);
			}
			if (additionalChannels != null) {
				for (StreamChannel c : additionalChannels) {
					c.setOrder(order);
					order++;
					allChannels.add(c);
				}
			}
		}
		return allChannels;
	}

	public void setMainChannel(int order) {
		// An order outside the list size throws IndexOutOfBoundsException.
		mainChannel = getAllChannels().get(order);
	}

	public boolean hasAdditionalChannels() {
		return (additionalChannels != null) && !additionalChannels.isEmpty();
	}

	public StreamChannel getMainChannel() {
		return mainChannel;
	}

	public Stream getMainStream() {
		return mainChannel.getMainStream();
	}

	public void setMainStream(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored quality value is used as a stream title; without one the default from
		// resources is used.
		String prefSoundQuality = prefs.getString(
				UserSettingActivity.PREF_SOUND_QUALITY,
				context.getResources().getString(R.string.default_sound_quility));

		setMainStream(context,prefSoundQuality);
	}
	public void setMainStream(Context context,String streamTitle) {

		RadioConsts radioConsts = new RadioConsts(context);
		// When no channel exists, a default channel is created and streamTitle is not applied to
		// it.
		if (mainChannel != null) {
			mainChannel.setMainStream(streamTitle);
		} else {
			mainChannel = new StreamChannel(radioConsts);
		}
	}

	public List<String> getSettingStreamsTitles() {
		List<Stream> allStreams = mainChannel.getAllStreams();
		List<String> titles = new ArrayList<String>();
		for (Stream stream : allStreams) {
			if (stream.getTitle() != null) {
				titles.add(stream.getTitle());
			}
		}
		return titles;
	}

	public boolean loadAllLogosBitmaps() {
		if (!downloadLogos) {
			List<StreamChannel> channels = getAllChannels();
			downloadLogos = true;
			for (StreamChannel c : channels) {
				// The download is called before the && so every channel is tried even after a
				// failure; once all succeed, later calls skip downloading.
				downloadLogos = c.loadLogoBitmap() && downloadLogos;
			}
		}
		return downloadLogos;
	}

	public boolean getDownloadLogos() {
		return downloadLogos;
	}
}
