/*
 * Shows the signed-in user's apps as a paged list, with a login panel and, in dev mode, a panel
 * for opening any app by id. onCreateView wires the views, rebuilds the user from stored
 * preferences and, if a user id is stored, requests page 0 through downloadApplications. doLogin
 * stores the returned user and restarts paging. Each downloaded page is appended to apps and
 * cached, and createList rebuilds the adapter with a "show more" footer when a page holds 25 or
 * more items. currentPage is shared by the download, refresh, show-more and scroll-position code,
 * and startApp launches TabBottomAppActivity and finishes the host activity.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.AppListArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyAppsFragment extends SnappiiBaseListFragment {
	private static final String TAG = MyAppsFragment.class.getName();
	/**
	 * Holds the stored "userid"; reads default to -1 when nothing is stored, and logout writes 0.
	 */
	Integer userId;
	/**
	 * Accumulates downloaded pages: when null the next result replaces it, otherwise the result is
	 * appended.
	 */
	List<Application> apps = null;
	/**
	 * Next page to request; it is advanced as soon as a request is issued, not when the result
	 * arrives.
	 */
	int currentPage = 0;
	LinearLayout loginLayout = null;
	LinearLayout logoutLayout = null;
	RelativeLayout appListLayout = null;
	View footerView = null;
	Button loginButton = null;
	Button logoutButton = null;
	EditText txtLogin = null;
	EditText txtPass = null;
	private ProgressDialog dialog;
	private View view;
	/**
	 * Keys into the application's local cache for the list, page number and show-more flag;
	 * onResume reads the list back under keyApps.
	 */
	private String keyApps = "myapps";
	private String keyAppPage = "myappspage";
	private String keyAppShowMore = "myappsmore";
    private NewSnappiiRequestor requestor;
    private LinearLayout superUserLayout;
    /**
     * Static, so the history outlives this fragment; insertion order is kept and loadLastApps caps
     * it at five ids, which feed the id autocomplete.
     */
    private static LinkedHashSet<Integer> lastApps = new LinkedHashSet<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestor = new NewSnappiiRequestor(getActivity());
		view = inflater.inflate(R.layout.my_apps_tab, container, false);
		// Any exception during setup is logged and the partly wired view is still returned.
		try {			
			RelativeLayout barPanel=(RelativeLayout)  view.findViewById(R.id.mycommpanyPanel);
			barPanel.setBackgroundColor(-1118482);
			barPanel.getRootView().setBackgroundColor(-1118482);				
			loginLayout= (LinearLayout) view.findViewById(R.id.loginLayout);
			logoutLayout = (LinearLayout) view.findViewById(R.id.loutLayout);
			appListLayout= (RelativeLayout) view.findViewById(R.id.list_layout);
			loginButton= (Button) view.findViewById(R.id.btnLogin);
			logoutButton= (Button) view.findViewById(R.id.btnLogoff);
			View headerTitle = view.findViewById(R.id.loginHeader);
			superUserLayout = (LinearLayout) view.findViewById(R.id.superLayout);

			SharedPreferences settings = PreferencesDelegate
					.getSharedPreferences("userinfo");
			userId = settings.getInt("userid", -1);
			txtLogin = (EditText) view.findViewById(R.id.txtEmail);
			txtPass = (EditText) view.findViewById(R.id.txtPassword);
			txtLogin.setText(settings.getString("useremail", ""));
			txtPass.setText(settings.getString("userpass", ""));
			// Both "never logged in" (-1) and "logged out" (0) show the login panel.
			if (userId <= 0) {
				appListLayout.setVisibility(View.GONE);
				logoutLayout.setVisibility(View.GONE);
			} else {
				loginLayout.setVisibility(View.GONE);
				logoutLayout.setVisibility(View.VISIBLE);
				appListLayout.setVisibility(View.VISIBLE);

				// Restores the app-wide user from preferences before any request is made for that
				// user.
				UserLoginInfo uInfo = new UserLoginInfo();
				uInfo.setEmail(settings.getString("useremail", ""));
				uInfo.setId(userId);
				uInfo.setName(settings.getString("username", ""));
				uInfo.setMemberId(settings.getString("memberid", ""));
				uInfo.setUserType(settings.getString("usertype", ""));
				SnappiiApplication.getInstance().setUserInfo(uInfo);

                    // Requests page 0, then advances to 1, so createList sees currentPage 1 for
                    // the first page and does not scroll.
                    downloadApplications(currentPage, userId);
                    currentPage++;
			}

            if (getResources().getBoolean(R.bool.dev_mode)) {
                superUserLayout.setVisibility(View.VISIBLE);

                // A long press on the login header toggles the dev panel on and off.
                headerTitle.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        superUserLayout.setVisibility(superUserLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                        return true;
                    }
                });
                final AutoCompleteTextView appIdField = (AutoCompleteTextView) superUserLayout.findViewById(R.id.editAppId);

                PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
                int appId = preferencesDelegate.getLastOpenedAppId();
                // 0 is treated as "no last app", so the field stays empty.
                if (appId != 0) {
                    appIdField.setText(String.valueOf(appId));
                }
                loadLastApps(appId);

                // toArray takes a snapshot, so ids added later by loadAppById only appear once the
                // view is created again.
                ArrayAdapter adapter = new ArrayAdapter(
                        getActivity().getApplicationContext(),
                        R.layout.spinner_entry,
                        lastApps.toArray());
                appIdField.setAdapter(adapter);
                // Suggestions start after a single typed character.
                appIdField.setThreshold(1);
                appIdField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            Utils.hideKeyboard(getActivity(), appIdField);
                            loadAppById(appIdField.getText().toString());
                        }
                        // Returning false lets the editor's default handling of the action
                        // continue.
                        return false;
                    }
                });
                // The panel takes focus ahead of its children, so the id field does not grab focus
                // when the view opens.
                superUserLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                superUserLayout.requestFocus();
                final Button showAppButton = (Button) superUserLayout.findViewById(R.id.showApp);
                showAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(getActivity(), appIdField);
                        loadAppById(appIdField.getText().toString());
                    }
                });
            } else {
                superUserLayout.setVisibility(View.GONE);
            }
			
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	
					// hide  the soft keyboard
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	
					// Connectivity is checked first, so no request is sent while offline.
					if (!Utils.isConnected()) {
						// build and show an alert dialog
						AlertDialog alertDialog = new AlertDialog.Builder(
								getActivity()).create();
						alertDialog
								.setTitle(getString(R.string.networkErrorTitle));
						alertDialog
								.setMessage(getString(R.string.loginErrorTitle)
										+ ": Not connected to internet.");
						alertDialog.show();
					} else {
						// Looks up the same two fields again through the fragment's view to read
						// what the user typed.
						EditText txtLogin = (EditText) view.findViewById(R.id.txtEmail);
						EditText txtPass = (EditText) view
								.findViewById(R.id.txtPassword);
	
						String username = txtLogin.getText().toString();
						String password = txtPass.getText().toString();
	
						doLogin(username, password);
					}
				}
			});
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Switches back to the login panel, clears the stored credentials and drops
					// the cached list, so onResume finds no list to redraw.
					appListLayout.setVisibility(View.GONE);
					logoutLayout.setVisibility(View.GONE);
					loginLayout.setVisibility(View.VISIBLE);
					loginLayout.setBackgroundColor(-1118482);
					MyAppsFragment.this.view.findViewById(R.id.logo_app).setBackgroundColor(-1118482);
					logout();
					SnappiiApplication.getInstance().addLocalCashData(keyApps, null);
				}
			});
			
			Button btnRefresh= (Button) view.findViewById(R.id.btn_refresh) ;
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the id fresh from settings, since a login or logout may have changed
					// it after the view was created.
					SharedPreferences settings = PreferencesDelegate.getUserSettings();
					userId = settings.getInt("userid", -1);
	
					if (userId != -1) {
						// An empty list, rather than null, makes page 0 go through the append
						// branch; currentPage then points at page 1.
						apps = new ArrayList<Application>();
						downloadApplications(0, userId);
						currentPage = 1;
					}
				}
			});
			if(container != null) {			
				container.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				container.requestFocus();
			}
		} catch (Exception exc) {
			Log.e(TAG, "My apps tab error", exc);
		}
		return view;
	}

    private void loadLastApps(int appId) {
        // The set's first element is the oldest, so when five ids are held the oldest is removed
        // before the new one is added. Example: {1,2,3,4,5} plus 6 gives {2,3,4,5,6}. An id
        // already present is not moved, but at five entries one is still evicted: {1,2,3,4,5} plus
        // 3 leaves {2,3,4,5}.
        if (lastApps.size() < 5) {
            lastApps.add(appId);
        } else {
            Iterator<Integer> itr = lastApps.iterator();
            itr.next();
            itr.remove();
            lastApps.add(appId);
        }
    }

    private void loadAppById(String id) {
        try {
            // A non-numeric or empty entry throws here; the exception is logged and no app starts.
            Integer appId = Integer.valueOf(id);
            PreferencesDelegate.getInstance().setLastOpenedAppId(appId);
            // Builds a minimal app record from the id alone, with an empty name and version "0",
            // and starts it with false passed as the demo flag.
            Application app = new Application();
            app.setId(appId);
            app.setName("");
            app.setVersion("0");
            loadLastApps(appId);
            SnappiiApplication.getInstance().setCurrentApp(app);
            startApp(app, false);
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage());
        }
    }

    private void downloadApplications(int page, Integer user) {
    	// Dismisses any dialog still showing before replacing the field, so an earlier dialog is
    	// not left open.
    	if (dialog != null) {
    		dialog.dismiss();
    	}
		dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loadingLabel), true);
		try {
            requestor.getUserApps(page, user, new BaseAsyncHandler<List<Application>>(){
				@Override
				public void onSuccess(List<Application> result) {
					try {
						if (result != null) {
							// A full page of 25 means more may follow. Example: a page of 25 items
							// keeps the footer, while a page of 12 removes it.
							boolean addShowMoreButton = result.size() >= 25;
							if (apps == null) {
								apps = result;
							} else {
								apps.addAll(result);
							}
							// The cache holds the same list object that later pages are appended
							// to.
							SnappiiApplication.getInstance().addLocalCashData(keyApps, apps);
							// Caches currentPage as it stands when the result arrives, already
							// advanced past the page just requested.
							SnappiiApplication.getInstance().addLocalCashData(keyAppPage, Integer.toString(currentPage));
							SnappiiApplication.getInstance().addLocalCashData(keyAppShowMore, Boolean.toString(addShowMoreButton));
							createList(apps, addShowMoreButton);
						}
					} catch(Exception exc) {
						Log.e(TAG, "My apps tab error on PostExecute", exc);
					} finally {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}
	
				@Override
				public void onError(Exception e) {
					dialog.dismiss();
				}
			});
				    	
        } catch(Exception exc) {
        	Log.e(TAG, exc.getMessage(), exc);
        }
	}
    
    private void doLogin(String login, final String pass) {
		// Shows a blocking progress dialog while the credentials are checked.
		dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loggingInText), true);
		try {
            requestor.getUserLogin(login, pass, Config.PreviewAppId, new BaseAsyncHandler<UserLoginInfo>() {
				@Override
				public void onSuccess(UserLoginInfo userInfo) {
					try {
						userId = userInfo.getId();
						if ("error".equals(userInfo.getId())) {
							Toast.makeText(getActivity(), "Email address and password do not match",
									Toast.LENGTH_LONG).show();
						} else {
							SnappiiApplication.getInstance().setUserInfo(userInfo);
							SharedPreferences settings = PreferencesDelegate.getUserSettings();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("username", userInfo.getName());
							editor.putInt("userid", userInfo.getId());
							editor.putString("useremail", userInfo.getEmail());
							editor.putString("memberid", userInfo.getMemberId());
							editor.putString("usertype", userInfo.getUserType());
							// The password is kept so that onCreateView can prefill the password
							// field.
							editor.putString("userpass", pass);
							editor.commit();

							loginLayout.setVisibility(View.GONE);
							appListLayout.setVisibility(View.VISIBLE);
							logoutLayout.setVisibility(View.VISIBLE);

							Toast.makeText(getActivity(), "Your login is successful",
									Toast.LENGTH_LONG).show();

							// Restarts paging from page 0, and a null apps makes the first page
							// replace any list left from an earlier user.
							currentPage = 0;

						apps = null;
						downloadApplications(currentPage, userId);

						currentPage++;
						}
					} finally {
						dialog.dismiss();
					}
				}

                @Override
                public void onError(Exception e) {
                    StringBuilder errorTextBuilder = new StringBuilder();
                    errorTextBuilder.append("Your login is unsuccessful");
                    // When the failure carries a server message, it is appended to the toast text.
                    if (e instanceof SHttpException) {
                        errorTextBuilder.append(". ").append(((SHttpException) e).getSnappiiMessage());
                    }
                    Toast.makeText(getActivity(), errorTextBuilder.toString(),
                            Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage(), exc);
        }
    }


	/**
	 * Rebuilds a fresh adapter over the whole list on every call, so each page shows everything
	 * downloaded so far.
	 */
	protected void createList(List<Application> appList, boolean showMoreButton) {
		if (appList != null) {
			try {
				AppListArrayAdapter adapter = new AppListArrayAdapter(getActivity()
						, appList);
				adapter.setShowDetails(true);
						
				// The footer is inflated once and reused across calls.
				if (footerView == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					  Context.LAYOUT_INFLATER_SERVICE);
					footerView = inflater.inflate(R.layout.showmore, null, false);
				}

				getListView().setDividerHeight(0);
				
				// The footer count check keeps a second footer from being added when several full
				// pages arrive.
				if (showMoreButton && getListView().getFooterViewsCount() < 1) {					
					footerView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences settings = PreferencesDelegate.getUserSettings();
							userId = settings.getInt("userid", -1);

							if (userId != -1) {
								downloadApplications(currentPage, userId);
								currentPage++;
							}
						}
					});
					
					getListView().addFooterView(footerView);
				}
				
				// When the latest page was short, the existing footer is taken off.
				if (!showMoreButton && getListView().getFooterViewsCount() > 0) {
					getListView().removeFooterView(footerView);
				}
				
				// Footer changes come before the adapter is set, an order that older Android
				// releases require for addFooterView.
				setListAdapter(adapter);
				
				// Scrolls to the first item of the newest page. Example: after page 1 is
				// requested, currentPage is 2, so the selection is item (2-1)*25 = 25.
				if (currentPage > 1) {
					getListView().setSelection((currentPage - 1) * 25);
				}
				
				ListView list = getListView();				
				// Long clicks are consumed and do nothing.
				list.setOnItemLongClickListener(new ListView.OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						return true;
					}
				});				
			} catch(Exception exc) {
				Log.e(TAG, "My apps tab error on createList", exc);
			}
		}
	}
	
	/**
	 * on resume, check is user login, if not, login panel appears, otherwise not
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			SnappiiApplication.setConfig(null);
						
			// Rebuilds the user from preferences on every resume, since login or logout may have
			// changed them while the fragment was hidden.
			SharedPreferences settings = PreferencesDelegate.getSharedPreferences("userinfo");
			UserLoginInfo uInfo = new UserLoginInfo();
			uInfo.setEmail(settings.getString("useremail", ""));
			uInfo.setId(settings.getInt("userid", -1));
			uInfo.setName(settings.getString("username", ""));
			uInfo.setMemberId(settings.getString("memberid", ""));
			uInfo.setUserType(settings.getString("usertype", ""));		
			
			// A blank stored email counts as logged out.
			if (StringUtils.isBlank(uInfo.getEmail())) {
				SnappiiApplication.getInstance().setUserInfo(null);
			} else {
				SnappiiApplication.getInstance().setUserInfo(uInfo);
			}
			
			if (SnappiiApplication.getInstance().getUserInfo() == SnappiiApplication.EMPTY_USER) {
				loginLayout.setVisibility(View.VISIBLE);
				appListLayout.setVisibility(View.GONE);
				logoutLayout.setVisibility(View.GONE);
				txtLogin.setText("");
				txtPass.setText("");
			} else {
				loginLayout.setVisibility(View.GONE);
				appListLayout.setVisibility(View.VISIBLE);
				logoutLayout.setVisibility(View.VISIBLE);
				
				// The list cached by the last download, or null after logout, in which case the
				// list is left as it is.
				List<Application> appList = (List<Application>) SnappiiApplication.getInstance().getLocalCashDataByKey(keyApps);
				if (appList != null) {
					// Unlike downloadApplications, this decides show-more from the total list
					// size, not from the size of the last page.
					boolean showMore = appList != null ? appList.size() >= 25 : false;
					createList(appList, showMore);
				}
			}
		} catch (Exception exc) {
			Log.e(TAG, "On resume.", exc);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Marks the tapped app as current before starting it.
		Application app = (Application) getListAdapter().getItem(position);		
		SnappiiApplication.getInstance().setCurrentApp(app);
		startApp(app);
		
	}
	
	private void startApp(Application app) {
		startApp(app, true);
	}

	/**
	 * Passes the app's id, name and version as extras; finishing the host activity means Back does
	 * not return to this list.
	 */
	private void startApp(Application app, boolean isDemoEnabled) {
		Intent appIntent = new Intent(getActivity(), TabBottomAppActivity.class);			
		Bundle b = new Bundle();				
		b.putInt("appid", app.getId());
		b.putString("appname", app.getName());
		b.putString("isFinished", "false");
		b.putString("appversion", app.getVersion());
		b.putString("itunesversion", "1.0.0");					
		appIntent.putExtras(b);
		startActivity(appIntent);				
		getActivity().finish();
	}
		
	/**
	 * Clears the name, id, email and password from preferences, writing 0 as the id; member id and
	 * user type are left stored.
	 */
	private void logout(){
		SnappiiApplication.getInstance().setUserInfo(null);
		SharedPreferences settings = PreferencesDelegate.getUserSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", "");
		editor.putInt("userid", 0);
		editor.putString("useremail", "");
		editor.putString("userpass", "");
		editor.commit();
		
		// Detaches the adapter so the previous user's apps are no longer shown.
		getListView().setAdapter(null);
		txtLogin.setText("");
		txtPass.setText("");

	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The requestor is created in onCreateView, so it is released together with the view.
        requestor.destroy();
    }
}
