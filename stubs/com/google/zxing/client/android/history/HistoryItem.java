// Replacement for zxing's Android app HistoryItem: one stored scan (the decoded result and the details kept with it).
package com.google.zxing.client.android.history;

import com.google.zxing.Result;

public final class HistoryItem {
    private final Result result;
    private final String details;

    HistoryItem(Result result, String details) {
        this.result = result;
        this.details = details;
    }

    public Result getResult() {
        return result;
    }

    /** The details stored with the scan, or null. */
    public String getDetails() {
        return details;
    }
}
