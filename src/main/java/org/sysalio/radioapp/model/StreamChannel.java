/*
 * Groups a main stream and optional additional streams under a titled channel with a logo, filled
 * by Gson from JSON keys. The streams are merged into one cached list the first time they are
 * asked for, and choosing a main stream by title searches that list. The constructor starts from
 * the default stream of RadioConsts.
 */
package org.sysalio.radioapp.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.sysalio.radioapp.components.FileHelper;
import org.sysalio.radioapp.components.RadioConsts;

public class StreamChannel implements Serializable {

	private static final long serialVersionUID = -5951851919829153020L;

	@SerializedName("stream")
	private Stream mainStream;

	@SerializedName("additional_streams")
	private List<Stream> additionalStreams;

	private List<Stream> allStreams;

	private String logo;
	private Bitmap logoBitmap;
	private String title="Default Channel";
	private int order;

	public StreamChannel(RadioConsts radioConsts) {
		mainStream = radioConsts.getDefaultStream();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public List<Stream> getAllStreams() {
		// Built once and cached with the main stream first; later changes to the underlying fields
		// do not show in it.
		if (allStreams == null) {
			allStreams = new ArrayList<Stream>();
			if (mainStream != null) {
				allStreams.add(mainStream);
			}
			if (additionalStreams != null) {
				allStreams.addAll(additionalStreams);
			}
		}
		return allStreams;
	}

	public void setMainStream(final String streamTitle) {
		if (streamTitle != null) {
			List<Stream> allStreams = getAllStreams();
			for (Stream s : allStreams) {
				// The last matching title wins; with no match the current main stream is kept.
				if (streamTitle.equals(s.getTitle())) {
					mainStream = s;
				}
			}
		}
	}

	public Stream getMainStream() {
		return mainStream;
	}

	public Bitmap getLogoBitmap() {
		return logoBitmap;
	}

	public boolean loadLogoBitmap() {
		if (logo != null) {
			logoBitmap = FileHelper.getImageBitmap(logo,null);
			return (logoBitmap != null);
		} else {
			// No logo counts as success, so only a failed download returns false.
			return true;
		}
	}

	public int getOrder() {
		return order;
	}

	protected void setOrder(int order) {
		this.order = order;
	}
}
