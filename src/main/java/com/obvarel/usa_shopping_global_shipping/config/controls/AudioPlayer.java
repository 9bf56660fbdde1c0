package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * Plays the audio at a fixed URL or at the URL in a field; both stay null until set.
 */
public class AudioPlayer extends SnappiiButton {

    private String mediaUrl;
    private String mediaFieldId;

    public AudioPlayer(SnappiiButton button) {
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
}
