/*
 * Pages through demo applications fetched with NewSnappiiRequestor.getDemoApps and opens the
 * chosen one in TabBottomAppActivity, finishing the current activity. The accumulated list, the
 * page counter and whether more pages exist are stored in SnappiiApplication's local cache under
 * three keys. A rebuilt view therefore restores from the cache instead of downloading again.
 * Refresh restarts from page 0, and a show-more footer requests the next page. Each successful
 * download appends the results, updates the cache and rebuilds the adapter over the whole list.
 * currentPage is advanced right after each request is started.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.AppListArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class DemoAppsFragment extends SnappiiBaseListFragment {
	private final static String TAG = DemoAppsFragment.class.getName();

	/**
	 * Progress indicator for the page being loaded; each new request replaces it with a fresh
	 * dialog.
	 */
	ProgressDialog dialog;
	/**
	 * All pages fetched so far; null until the first page arrives, after which results are
	 * appended to this same list.
	 */
	List<Application> apps = null;
	int currentPage = 0;
	View footerView = null;
    private NewSnappiiRequestor requestor;
    /**
     * Cache keys for the list, the page counter and the show-more flag; the last two are stored as
     * strings and parsed back on restore.
     */
    private String keyApps = "demoapps";
    private String keyAppPage = "demotappspage";
    private String keyAppShowMore = "demoappsmore";
    boolean dialogResult = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = (View) inflater.inflate(R.layout.app_tab, container, false);
        requestor = new NewSnappiiRequestor(getActivity());
        try {
			RelativeLayout barPanel = (RelativeLayout)view.findViewById(R.id.barPanel);		
			AppColor barColor = new AppColor(0, 0x48, 0x48, 0x48);			 
			barPanel.setBackgroundDrawable(new ColorDrawable(barColor.toColor()));
			
			// With no cached list, page 0 is fetched and currentPage moves to 1; otherwise the
			// list, counter and footer flag come from the cache and no request is made.
			if(SnappiiApplication.getInstance().getLocalCashDataByKey(keyApps) == null) {
				dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loadingLabel), true);
				downloadData(Integer.toString(currentPage));
				currentPage++;
			} else {
				apps = (List<Application>) SnappiiApplication.getInstance().getLocalCashDataByKey(keyApps);
				currentPage = Integer.parseInt((String)SnappiiApplication.getInstance().getLocalCashDataByKey(keyAppPage));
				createList(view, apps, Boolean.parseBoolean((String)SnappiiApplication.getInstance().getLocalCashDataByKey(keyAppShowMore)));
			}
			
			Button btnRefresh = (Button)view.findViewById(R.id.btnRefresh);
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loadingLabel), true);
					// Replacing the list with an empty one means onSuccess appends page 0 to a new
					// list rather than to the pages already shown.
					apps = new ArrayList<Application>(0);
					currentPage = 0;
					downloadData("0");
					currentPage++;
				}
			});
		}
		catch(Exception exc) {
			Log.e(TAG, "Demo apps tab error", exc);
		}
		
		return view;
	}
	
	private void downloadData(String page){
        try {
            // The page is sent as a string, e.g. "2" for the third page, since the first is "0".
            requestor.getDemoApps(page, new BaseAsyncHandler<List<Application>>() {
                @Override
                public void onSuccess(List<Application> result) {
                    try {
                        if (apps == null) {
                            apps = result;
                        } else {
                            apps.addAll(result);
                        }
                        boolean addShowMoreButton  = true;
                        // A page with fewer than 25 entries is taken as the last, so 24 hides the
                        // footer while exactly 25 keeps it and allows one more request.
                        if (result.size() < 25) {
                            addShowMoreButton = false;
                        }
                        // The cache is rewritten after every successful page so a later
                        // onCreateView restores the same list, counter and footer state.
                        SnappiiApplication.getInstance().addLocalCashData(keyApps, apps);
                        SnappiiApplication.getInstance().addLocalCashData(keyAppPage, Integer.toString(currentPage));
                        SnappiiApplication.getInstance().addLocalCashData(keyAppShowMore, Boolean.toString(addShowMoreButton));

                        // createList builds a new adapter over the whole accumulated list each
                        // time, not just the new page.
                        createList(getView(), apps, addShowMoreButton);
                        dialog.hide();
                    } catch (Exception exc) {
                        Log.e(TAG, "Demo apps tab error on PostExecute.", exc);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // On error the exception message is shown, and the list and cache keep their
                    // previous contents.
                    dialog.dismiss();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
	}	

	protected void createList(View view, List<Application> apps, boolean addShowMoreButton) {
		try {
			 ListView listView = (ListView) view.findViewById(android.R.id.list);
			 listView.setDividerHeight(0);
			 if(apps != null){		
				 AppListArrayAdapter adapter = new AppListArrayAdapter(getActivity(), apps);
				 adapter.setShowDetails(false);
				 // if the last page was full (25 apps), add a Show More footer button to load more apps
				 if(footerView == null) {
					 // Inflated once and reused, so the later add and remove calls always act on
					 // the same footer instance.
					 LayoutInflater inflater = (LayoutInflater) getActivity()
								.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					 footerView = inflater.inflate(R.layout.show_more, null, false);
				 }
				    
				 // The footer-count check stops the footer from being added a second time when the
				 // list is rebuilt after each page.
				 if (addShowMoreButton && listView.getFooterViewsCount() < 1) {
					    footerView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								dialog = ProgressDialog.show(getActivity(), "", "Loading app list. Please wait...", true);
								downloadData(Integer.toString(currentPage));
								currentPage++;
							}
						});
						listView.addFooterView(footerView);					
					}

					// Once a short page arrives the footer is removed, so no further pages can be
					// requested until Refresh.
					if (!addShowMoreButton && listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(footerView);						
					}
				 
				 setListAdapter(adapter);
				 	// Returning true consumes long presses so they do nothing and never turn into
				 	// a normal item click.
				 	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				        public boolean onItemLongClick( AdapterView<?> av, View v, int pos, long id) {
				        	return true;
				        }
					});

		     }
		}
		catch(Exception exc) {
			Log.e(TAG, "Demo apps tab error on createList.", exc);
		}
    }
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Application app = (Application)getListAdapter().getItem(position);
        Intent appIntent = new Intent(getActivity(), TabBottomAppActivity.class);
        Bundle b = new Bundle();
        // The app's id, name and version go to the new activity as extras, and the same
        // Application is set as current on SnappiiApplication before the activity starts.
        b.putInt("appid", app.getId());
        b.putString("appname", app.getName());
        b.putString("appversion", app.getVersion());
        b.putString("isFinished", "false");
        b.putString("itunesversion", "1.0.0"); 
        SnappiiApplication.getInstance().setCurrentApp(app);
        appIntent.putExtras(b);
        startActivity(appIntent);
        // Remove this activity from stack, so users cant return to it
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the requestor made in onCreateView; a new one is created whenever the view is
        // rebuilt.
        requestor.destroy();
    }
}
