/*
 * Shows a paged list of applications fetched through NewSnappiiRequestor, and keeps the list, the
 * next page number and a show-more flag in the SnappiiApplication local data store so a recreated
 * view can rebuild from it without a request. onCreateView either starts the first download or
 * restores these three entries. Each successful download appends its page to apps, rewrites the
 * three entries and calls createList, which sets a new adapter and adds or removes a reusable
 * show-more footer. Clicking the footer requests the next page, and clicking an item opens its
 * download link.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FinishedAppListArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class FinishedAppsFragment extends SnappiiBaseListFragment {
    private static final String TAG = FinishedAppsFragment.class.getSimpleName();

    private NewSnappiiRequestor requestor;
    /**
     * Null until the first result or a restore from the store; after that, later pages are
     * appended to it with addAll rather than replacing it.
     */
    List<Application> apps;

    /**
     * Store keys for the list, the next page number (kept as a String) and the show-more flag
     * (kept as a String); all three are written together in onSuccess and read back in
     * onCreateView.
     */
    private String keyApps = "marketapps";
    private String keyAppPage = "marketappspage";
    private String keyAppShowMore = "marketappsmore";

    /**
     * Next page to request; as an int field it starts at 0, so the first request sends "0".
     */
    int currentPage;

    ProgressDialog dialog;

    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.internal_apps_layout, container, false);

        requestor = new NewSnappiiRequestor(getActivity());

        try {
            RelativeLayout topPanel = (RelativeLayout) view.findViewById(R.id.title_apps_panel);
            AppColor headerColor = new AppColor(0.0, 72, 72, 72);
            topPanel.setBackgroundDrawable(new ColorDrawable(headerColor.toColor()));


            TextView title = (TextView) view.findViewById(R.id.title_apps_text);
            title.setText("Apps in Google Play");

            // Only a missing list entry triggers a download; the page and flag entries are then
            // read as Strings and parsed. Any exception from parsing or casting is caught below
            // and logged.
            if (SnappiiApplication.getInstance().getLocalCashDataByKey(keyApps) == null) {
                dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loadingLabel),
                        true);
                // The request is asynchronous, so currentPage is incremented before the result
                // arrives, and onSuccess stores the already-incremented value; the first load
                // stores "1".
                downloadApplications(Integer.toString(currentPage));
                currentPage ++;
            } else {
                apps = (List<Application>)SnappiiApplication.getInstance().getLocalCashDataByKey(keyApps);
                currentPage = Integer.parseInt((String) SnappiiApplication.getInstance().getLocalCashDataByKey(keyAppPage));
                createList(view, apps, Boolean.parseBoolean((String) SnappiiApplication.getInstance().getLocalCashDataByKey(keyAppShowMore)));
            }

            Button btnRefresh = (Button) view.findViewById(R.id.btn_refresh_apps);
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loadingLabel),
                            true);
                    // Starting from an empty list makes onSuccess append page "0" to it instead of
                    // to the pages already shown.
                    apps = new ArrayList<Application>(0);
                    downloadApplications("0");
                    currentPage ++;
                }
            });
            btnRefresh.setVisibility(View.INVISIBLE);

        } catch (Exception ex) {
            Log.e(TAG, "Finished apps tab error", ex);
        }

        return view;
    }

    private void downloadApplications(String page) {
        try {
            requestor.getFinishedApps(page, new BaseAsyncHandler<List<Application>>() {
                @Override
                public void onSuccess(List<Application> result) {
                    try {
                        if (apps == null) {
                            apps = result;
                        } else {
                            apps.addAll(result);
                        }

                        // A full page of 25 means more apps may follow
                        boolean addShowMoreButton = true;
                        // A page of 25 keeps the footer, while 12 or 0 results remove it.
                        if (result.size() < 25) {
                            addShowMoreButton = false;
                        }

                        SnappiiApplication.getInstance().addLocalCashData(keyApps, apps);
                        SnappiiApplication.getInstance().addLocalCashData(keyAppPage, Integer.toString(currentPage));
                        SnappiiApplication.getInstance().addLocalCashData(keyAppShowMore, Boolean.toString(addShowMoreButton));

                        // Uses the fragment's current root view from getView, not the view
                        // inflated in onCreateView.
                        createList(getView(), apps, addShowMoreButton);

                        dialog.hide();



                    } catch (Exception ex) {
                        Log.e(TAG, "Finished apps tab error on PostExecute", ex);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // On failure only the dialog is hidden; apps, the store entries and the
                    // already-advanced currentPage stay as they were.
                    dialog.hide();
                }
            });
        } catch(Exception ex){
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    protected void createList(View view, List<Application> apps, boolean addShowMoreButton) {
        try
        {
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            FinishedAppListArrayAdapter adapter;


            if (apps != null) {
                adapter = new FinishedAppListArrayAdapter(getActivity(), apps);

                listView.setDividerHeight(0);

                // The footer is inflated once and reused, so removeFooterView later receives the
                // same instance that addFooterView added.
                if (footerView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    footerView = inflater.inflate(R.layout.footer_show_more_button, null, false);
                }

                // The count check keeps the footer from being added a second time when several
                // pages in a row come back full.
                if (addShowMoreButton && listView.getFooterViewsCount() < 1) {
                    footerView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View arg0){

                            // After the first load currentPage is 1, so this requests page "1" and
                            // moves currentPage to 2.
                            dialog = ProgressDialog.show(getActivity(), "", "Loading app list. Please wait...",
                                    true);
                            downloadApplications(Integer.toString(currentPage));
                            currentPage ++;
                        }

                    });

                    listView.addFooterView(footerView);
                }

                if (addShowMoreButton == false && listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(footerView);
                }

                // A new adapter over the whole accumulated list is created on every call and set
                // after the footer changes.
                setListAdapter(adapter);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Finished apps tab error on createList", ex);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){

        // The item at the clicked position is read from the list adapter, and its download link is
        // parsed into a Uri and opened with an ACTION_VIEW intent, so the system picks the
        // handler.
        Application item = (Application)getListAdapter().getItem(position);

        String url = item.getDownloadLink();

        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        startActivity(myIntent);
    }

    @Override
    public void onDestroyView() {
        // The requestor is created in onCreateView, so each view creation is paired with this
        // destroy call.
        requestor.destroy();

        super.onDestroyView();
    }
}
