/*
 * Notified when a download starts and when it finishes, with a success flag.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface DownloadStateChangedListener {
	void downloadStarted();

	void downloadFinished(boolean success);
}
