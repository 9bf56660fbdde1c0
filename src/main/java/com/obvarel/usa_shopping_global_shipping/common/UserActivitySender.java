/*
 * Queues user activity records as pipe-separated strings stamped with the current UTC time, and
 * posts them in batches through the app's requestor. All queueing goes through the synchronized
 * addAction, which sends the batch once ten records are waiting. postActions can also be called
 * directly to flush a smaller batch. Button activity looks up the control in the config to get its
 * type and display name.
 */
package com.obvarel.usa_shopping_global_shipping.common;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class UserActivitySender
{
    private static final String TAG = UserActivitySender.class.getName();

    /**
     * Shared by all callers and guarded by the class lock, since every method that touches it is
     * synchronized.
     */
    private static LinkedList<String> actions = new LinkedList<String>();

    public static void sendActivity(String action, String controlId)
    {
        // The control id must exist in the config, because the result is dereferenced without a
        // check. The title wins over the name, and if both are blank the name is left empty.
        SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(controlId);
        String controlName = "";
        if(StringUtils.isNotBlank(snappiiButton.getTitle()))
            controlName = snappiiButton.getTitle();
        else if(StringUtils.isNotBlank(snappiiButton.getName()))
            controlName = snappiiButton.getName();
        addAction(action, snappiiButton.getControlTypeConfig(), controlName);
    }

    public synchronized static void sendFreeSubmissionsUsed(int maxFreeSubmissions)
    {
        addAction("FreeSubmissionsUsed" + "|"
                + Utils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime())
                + "|maxFreeSubmissions:" + maxFreeSubmissions);
    }

    public synchronized static void sendProductPurchased(String controlType, String transactionId, Date transactionDate, String productId, String price, String productType)
    {
        addAction("ProductPurchased" + "|"
                + Utils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime())
                + "|controlType:"        + controlType
                + "|transactionId:"     + transactionId
                + "|transactionDate:"   + Utils.formatLocalDateTimeToUTC(DataType.DATETIME, transactionDate)
                + "|productId:"         + productId
                + "|price:"             + price
                + "|productType:"       + productType);
    }

    /**
     * Produces a record shaped as action|time|controlType:type|controlName:name.
     */
    private synchronized static void addAction(String action, String controlType, String controlName)
    {
        addAction(action
                + "|" + Utils.formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime())
                + "|controlType:" + controlType
                + "|controlName:" + controlName);
    }

    private synchronized static void addAction(String action)
    {
        Log.i(TAG, action);
        actions.add(action);

        // The tenth queued record triggers a send, so a batch normally holds ten records.
        if(actions.size() >= 10)
            postActions();
    }

	public synchronized static void postActions()
    {
        try
        {
            if(!actions.isEmpty())
            {
                // Records are joined with commas into one payload. The queue is cleared only after
                // the post call returns, so if it throws, the records stay queued and go out with
                // the next batch.
                SnappiiApplication.getRequestor().postActions(StringUtils.join(actions, ","));
                actions.clear();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
