/*
 * Callback that receives the list of shared reports produced for a submitted form.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport;

import java.util.List;

public interface SharedReportListener {
	void shareReportReceived(List<SharedReport> sharedReports);
}
