/*
 * Describes a video player control through four optional strings. Each of the media and the
 * thumbnail has a direct URL and a field id. All four stay null until their setters run.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class VideoPlayer extends SnappiiButton {

	private String mediaUrl;
	private String mediaFieldId;
	private String thumbnailUrl;
	private String thumbnailFieldId;

	public VideoPlayer() {
		super();
	}

	public VideoPlayer(SnappiiButton button) {
		super(button);
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getMediaFieldId() {
		return mediaFieldId;
	}

	public void setMediaFieldId(String mediaFieldId) {
		this.mediaFieldId = mediaFieldId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getThumbnailFieldId() {
		return thumbnailFieldId;
	}

	public void setThumbnailFieldId(String thumbnailFieldId) {
		this.thumbnailFieldId = thumbnailFieldId;
	}
}
