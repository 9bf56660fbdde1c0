/*
 * Describes a form input that records video: the recording quality, a maximum duration, and the
 * field ids that receive the video and its thumbnail.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class VideoInput extends FormInput implements HasFieldId {

	/**
	 * Defaults to MEDIUM quality and a maximum duration of 6 until the setters change them; both
	 * field ids stay null until set.
	 */
	private RecordQuality recordQuality = RecordQuality.MEDIUM;
	private int maxDuration = 6;
	private String fieldId;
	private String thumbnailFieldId;

	public VideoInput() {
	}

	public VideoInput(SnappiiButton button) {
		super(button);
	}

	@Override
	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public RecordQuality getRecordQuality() {
		return recordQuality;
	}

	public void setRecordQuality(RecordQuality recordQuality) {
		this.recordQuality = recordQuality;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public String getThumbnailFieldId() {
		return thumbnailFieldId;
	}

	public void setThumbnailFieldId(String thumbnailFieldId) {
		this.thumbnailFieldId = thumbnailFieldId;
	}
}
