/*
 * Form input for an audio recording field. It holds the target field id, exposed through
 * HasFieldId, plus a record quality and a maximum duration. All of these are set through setters
 * after construction.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class AudioInput extends FormInput implements HasFieldId {
    private String fieldId;
    private RecordQuality recordQuality;
    /**
     * Stays 0 until setMaxDuration is called.
     */
    private int maxDuration;

    public AudioInput() {}

    public AudioInput(SnappiiButton baseControl) {
        super(baseControl);
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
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
}
