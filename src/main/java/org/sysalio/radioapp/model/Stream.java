/*
 * Describes one playable stream with a title, a URL, a format string and an optional metadata URL,
 * plus a flag telling whether metadata should be fetched automatically.
 */
package org.sysalio.radioapp.model;

import java.io.Serializable;

public class Stream implements Serializable {

	private static final long serialVersionUID = 5428035512857747219L;

	private String url;
	private String title;
	private String format;
	/**
	 * Stored as an int where 1 means automatic metadata; getMetaAuto turns it into a boolean.
	 */
	private int getMetaAuto;
	private String metaUrl;

	public Stream(String title, String url, String format, String metaUrl) {
		this.title = title;
		this.url = url;
		this.format = format;
		this.setMetaUrl(metaUrl);

		// An empty metadata URL turns automatic metadata on; any other value turns it off.
		if (metaUrl.length()==0)
			getMetaAuto=1;
		else
			getMetaAuto=0;
	}
	public Stream(String title, String url, String format, String metaUrl, int getMetaAuto) {
		this.title = title;
		this.url = url;
		this.format = format;
		this.setMetaUrl(metaUrl);
		this.getMetaAuto=getMetaAuto;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isOgg() {
		// Both checks are substring tests on format, so a value such as audio/ogg or audio/mpeg
		// matches.
		return format.contains("ogg");
	}

	public boolean isMp3() {
		return format.contains("mpeg");
	}

	public String getMetaUrl() {
		if (metaUrl == null || "".equals(metaUrl)) {
			return "";
		}
		return metaUrl;
	}

	public void setMetaUrl(String metaUrl) {
		this.metaUrl = metaUrl;
	}
	public boolean getMetaAuto() {
		return getMetaAuto==1;
	}

}
