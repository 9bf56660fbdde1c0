/*
 * Offers a settings entry for deleting unfinished records, enabled only while the form-submit
 * store or the pending-query store still holds some. The check runs once at construction through
 * init. A click deletes both sets on a background task and then reruns init on the main thread, so
 * the entry greys itself out once the stores are empty. Each pass opens both helpers and closes
 * them in finally, whether the query succeeds or throws.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskHelper;
import com.obvarel.usa_shopping_global_shipping.database.PendingQueryHelper;

import java.sql.SQLException;

public class RemoveUnfinishedSubmissionPreference extends Preference {

    private static final String TAG = RemoveUnfinishedSubmissionPreference.class.getSimpleName();


    public RemoveUnfinishedSubmissionPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    public RemoveUnfinishedSubmissionPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public RemoveUnfinishedSubmissionPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(getContext());
        PendingQueryHelper queryHelper = PendingQueryHelper.getHelper(getContext());
        // If either query throws SQLException, enabled stays false, so the entry is disabled
        // rather than offering a delete whose state is unknown.
        boolean enabled = false;
        try {
            // The || short-circuits, so the pending-query store is only queried when the
            // form-submit store has no unfinished items.
            enabled = !helper.getUnfinished().isEmpty() || !queryHelper.getUnfinished().isEmpty();
        } catch (SQLException e) {
            Log.e(TAG, "check unfinished", e);
        } finally {
            helper.close();
            queryHelper.close();
        }
        setEnabled(enabled);

    }

    @Override
    protected void onClick() {

        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(getContext());
                PendingQueryHelper queryHelper = PendingQueryHelper.getHelper(getContext());
                try {
                    // Both deletes share one try, so if the first throws, the second is skipped
                    // and only the error is logged.
                    helper.deleteUnfinished();
                    queryHelper.deleteUnfinished();
                } catch (SQLException e) {
                    Log.e(TAG, "delete unfinished", e);
                } finally {
                    helper.close();
                    queryHelper.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // init queries both stores again to recompute the enabled state. The context check
                // skips it if none is available.
                if (getContext() != null) {
                    init();
                }
            }
        }).execute();
    }
}
