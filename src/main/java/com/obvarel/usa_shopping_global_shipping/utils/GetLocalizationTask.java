package com.obvarel.usa_shopping_global_shipping.utils;

import android.os.AsyncTask;

import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import java.util.Map;

/**
 * Builds the localisation map from the app's string resources off the UI thread and hands it to
 * the callback on the UI thread. The strings ship with the app, so the preview and restart flags
 * and the requestor do not change where they come from.
 */
public class GetLocalizationTask extends AsyncTask<Void, Void, Map<String, String>> {

    public interface Callback {
        void localizationLoaded(Map localization);
    }

    private final TabBottomAppActivity activity;
    private final Callback callback;

    public GetLocalizationTask(TabBottomAppActivity activity, boolean isPreview, boolean isRestart,
                               Callback callback, NewSnappiiRequestor requestor) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        return Utils.getLocalizationMap(activity);
    }

    @Override
    protected void onPostExecute(Map<String, String> localization) {
        callback.localizationLoaded(localization);
    }
}
