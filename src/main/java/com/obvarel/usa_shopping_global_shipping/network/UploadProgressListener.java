package com.obvarel.usa_shopping_global_shipping.network;

public interface UploadProgressListener {
    void uploadProgressChanged(long transfered, long total);

    void uploadEvent(UploadEvent event);

    enum UploadEvent {
        STARTED, FINISHED, CANCELED
    }
}
