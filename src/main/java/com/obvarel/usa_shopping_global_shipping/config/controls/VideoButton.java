/*
 * Configures a video button by control id. getYoutubeId derives a YouTube video id, either from a
 * URL field value or from an embed code. A static helper extracts the id from any URL with a v=
 * parameter. The URL field id is exposed through HasFieldId.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

public class VideoButton extends SnappiiButton implements HasFieldId {

	private static final String TAG = VideoButton.class.getName();
	private String youTubeEmbedCode = "";
	private String urlFieldId = "";
	private String urlFieldValue = null;

	public VideoButton(String controlId) {
		super();
		setControlId(controlId);
	}

	public void setYouTubeEmbedCode(String youTubeEmbedCode) {
		this.youTubeEmbedCode = youTubeEmbedCode;
	}

	/**
	 * Uses urlFieldValue when it is non-null: "watch?v=abc&t=5" gives "abc", and "watch?v=abc"
	 * gives "abc". Otherwise it parses the embed code, where ".../v/abc&hl=en" gives "abc", and a
	 * parse failure returns "". It returns null only when both sources are null.
	 */
	public String getYoutubeId() {
		String youTubeId = null;
		if (urlFieldValue != null) {
			String tmp = urlFieldValue.split("v=")[1];
			if (tmp.indexOf("&") != -1) {
				youTubeId = tmp.split("&")[0];
			} else {
				youTubeId = tmp;
			}
		} else if (youTubeEmbedCode != null) {
			youTubeId = "";
			try {
				youTubeId = youTubeEmbedCode.split("v/")[1].split("&")[0];
			} catch (Exception e) {
			}
		}
		return youTubeId;
	}

	public void setUrlFieldId(String urlFieldId) {
		this.urlFieldId = urlFieldId;
	}

	@Override
	public String getFieldId() {
		return urlFieldId;
	}

	/**
	 * Takes the text after "v=" up to the next "&" or the end, so "watch?v=xyz&list=1" gives
	 * "xyz". A null url is caught, logged, and null is returned.
	 */
	public static String getVideoIdFromUrl(String url) {
		String vid = null;
		try {
			int vindex = url.indexOf("v=");
			int ampIndex = url.indexOf("&", vindex);
			if (ampIndex < 0) {
				vid = url.substring(vindex + 2);
			} else {
				vid = url.substring(vindex + 2, ampIndex);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return vid;
	}

}
