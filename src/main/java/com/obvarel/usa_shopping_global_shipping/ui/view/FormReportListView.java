/*
 * Shows stored reports as an advanced list whose rows come from a FormReportAdapter, grouped by
 * date when the control asks for it. Tapping a row offers View or Share in a dialog, which start
 * ACTION_VIEW or ACTION_SEND on the row's local file with its content type; deleting a row also
 * deletes that file. The constructor loads the rows at once through refresh.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.config.controls.FormReportList;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.ReportDataSourceStub;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FormReportListView extends SAdvancedListView {

	public static final String TAG = FormReportListView.class.getSimpleName();

	public static SView createView(Context context, FormReportList control, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
		FormReportListView viewObject = new FormReportListView(context, control, datasourceItem);
		return viewObject;
	}

	FormReportListView(Context context, FormReportList control, DatasourceItem item) {
		super(context, control, item);
		refresh();
	}

	private void viewReport(String localPath, String contentType) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// The file is passed as a file URI; if no installed app handles the content type,
			// ActivityNotFoundException is caught and a toast is shown.
			Uri uri = Uri.fromFile(new File(localPath));
			intent.setDataAndType(uri, contentType);
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
			Toast.makeText(getContext(), "No viewers", Toast.LENGTH_LONG).show();
		}
	}

	private void shareReport(String localPath, String contentType) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType(contentType);
			Uri uri = Uri.fromFile(new File(localPath));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
			Toast.makeText(getContext(), "No receivers", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onItemClick(int position) {
		// Taps are ignored while rows are being edited or when the data source reported an error.
		if (this.getAdapter().isInEditMode()) {
			return;
		}
		if (this.getAdapter().isDataSourceError()) {
			return;
		}
		DatasourceItem item = (DatasourceItem) this.getAdapter().getItem(position);
		SharedReport sharedReport = new SharedReport();
		Map<String, SValue> values = item.getValues();
		// Path and type are read before the dialog is built so the OK listener can use them later.
		String localPath = values.get(ReportDataSourceStub.REPORT_LOCAL_PATH_FIELD_ID).getTextValue();
		String contentType = values.get(ReportDataSourceStub.REPORT_CONTENT_TYPE_FIELD_ID).getTextValue();

		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
		CharSequence[] list = { Utils.getLocalString("viewReport", "View"), Utils.getLocalString("shareReport", "Share") };
		// Option 0, View, starts checked and there is no item listener, so the choice is read only
		// when OK is pressed.
		dialog.setSingleChoiceItems(list, 0, null);
		dialog.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Set<Integer> seletedItems = new HashSet<Integer>();
				AlertDialog alertDialog = (AlertDialog) dialog;
				ListView list = alertDialog.getListView();
				// Position 0 views and 1 shares; for any other position the dialog stays open.
				int checked = list.getCheckedItemPosition();

				if (checked == 0) {
					FormReportListView.this.viewReport(localPath, contentType);
					dialog.dismiss();
				} else if (checked == 1) {
					FormReportListView.this.shareReport(localPath, contentType);
					dialog.dismiss();
				}
			}
		});
		dialog.show();

	}

	@Override
	public void onItemDelete(CellViewAdapter cellViewAdapter, int postition) {
		// The row is read before the base deletion runs so its file path is still at hand.
		DatasourceItem itemToDelete = cellViewAdapter.getItem(postition);
		super.onItemDelete(cellViewAdapter, postition);
		String reportPath = ((SValue) itemToDelete.getValues().get(ReportDataSourceStub.REPORT_LOCAL_PATH_FIELD_ID)).getTextValue();
		File reportFile = new File(reportPath);
		// A file that cannot be deleted is only logged.
		if (!reportFile.delete()) {
			Log.e(TAG, "Error delete file " + reportPath);
		}
	}

	@Override
	protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dsAdapter) {
		// The advanced control is cast to FormReportList to read its group-by-date flag.
		FormReportList formReportList = (FormReportList) getAdvancedControl();
		return new FormReportAdapter(context, this, dsAdapter, formReportList.isGroupByDate());
	}
}
