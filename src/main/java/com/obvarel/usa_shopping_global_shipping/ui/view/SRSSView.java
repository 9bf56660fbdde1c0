/*
 * Lists the items of an RSS feed whose URL is the value's text, and opens a tapped item's link in
 * a web form. setValue stores the value, notifies the listener if it wants updates, and starts a
 * DownloadRSS task. That task shows a progress dialog and parses the feed off the UI thread. It
 * then sets a list adapter or shows a warning that names the URL. An item click wraps the link in
 * a web view value inside a new form value and pushes that form onto the form manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.feeds.RSS;
import com.obvarel.usa_shopping_global_shipping.feeds.RssItem;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.RSSArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class SRSSView extends ListView implements SView<SValue>,
		AdapterView.OnItemClickListener {
	private static final String TAG = SRSSView.class.getName();

	private SViewListener sViewListener = SViewListener.DUMMY;
	private SnappiiFrame frame;
	private SValue value;
	private String controlId;

	public SRSSView(Context context, String ctrlId) {
		super(context);
		// The control id is looked up in the app config, and that control's frame becomes this
		// view's frame.
		SnappiiButton ctrl = SnappiiApplication.getConfig()
				.getControlById(ctrlId);
		this.controlId = ctrlId;
		this.frame = ctrl.getFrame();
		this.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The cast relies on the RSSArrayAdapter set by DownloadRSS; the link goes under the fixed
		// web-item control id, inside a form keyed by this view's control id.
		RssItem item = (RssItem) this.getAdapter().getItem(position);
		SWebViewValue svalue = new SWebViewValue();
		svalue.setControlId(Config.ADDITIONAL_CONTROL_WEB_ITEM);
		svalue.setUrl(item.getLink());
		SFormValue value = new SFormValue(this.getControlId());
		value.addControlValue(svalue);
		SnappiiApplication.getFormManager().pushForm(value);
	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SValue getValue() {
		return value;
	}

	@Override
	public void setValue(SValue value) {
		this.value = value;
		// sViewListener starts as SViewListener.DUMMY, so no null check is needed; the listener is
		// told before the download starts.
		if (this.sViewListener.wantReceive()) {
			this.sViewListener.onValueChanged(this);
		}

		// A new task is created on every call because an AsyncTask instance can run only once.
		DownloadRSS task = new DownloadRSS();
		task.execute(new String[] { value.getTextValue() });
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
		this.sViewListener = sViewListener;
	}

	private class DownloadRSS extends AsyncTask<String, Void, RssItem[]> {

		private ProgressDialog dialog;

		private String url;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// If the indeterminate dialog cannot be shown, the failure is only logged; the
				// later dismiss is guarded as well.
				this.dialog = ProgressDialog.show(SRSSView.this.getContext(),
						"", Utils.getLocalString("loadingLabel"), true);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}

		@Override
		protected RssItem[] doInBackground(String... params) {
			// Any download or parse failure leaves items null, which onPostExecute treats the same
			// as an empty feed.
			RssItem[] items = null;
			try {
				this.url = params[0];
				RSS rss = new RSS(this.url);
				rss.Parse();
				items = rss.getChannel().getItems();
			} catch (Exception exc) {
				Log.e(TAG, "On Download RSS error.", exc);
			}
			return items;

		}

		@Override
		protected void onPostExecute(RssItem[] result) {
			try {
				if (result != null) {
					RSSArrayAdapter arrayAdapter = new RSSArrayAdapter(
							SRSSView.this.getContext(), result);
					SRSSView.this.setAdapter(arrayAdapter);
				}
				// Both null and zero-length results trigger the warning; an empty array still
				// replaces the adapter first, while a null result keeps the old adapter.
				if (result == null || result.length == 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							SRSSView.this.getContext()).create();
					alertDialog.setTitle("Warning");
					alertDialog.setMessage(Utils
							.getLocalString("rssLoadingError")
							+ " "
							+ this.url);
					alertDialog.show();
				}
			} catch (Exception exc) {
				Log.e(TAG, "On Download RSS post execute error.", exc);
			} finally {
				try {
					// Dismissing in finally closes the dialog even if building the adapter or the
					// alert throws; if the dialog was never created, the resulting exception is
					// only logged.
					this.dialog.dismiss();
				} catch (Exception e) {
					Log.w(TAG, e.toString());
				}
			}
		}
	}
}
