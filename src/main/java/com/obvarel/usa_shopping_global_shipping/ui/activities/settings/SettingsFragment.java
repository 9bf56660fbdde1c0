/*
 * Builds the settings screen from the preferences XML resource, styles the action bar and attaches
 * click handlers to the location, login/logout, profile and OAuth logout entries. onCreate looks
 * each entry up by key and casts it to its custom type, so the XML must declare matching keys and
 * types. The user-info entries are kept in sync in three places: once in onCreate, on every
 * onResume, and through the shared-preference listener while the fragment is resumed. The listener
 * only reacts to the "username" key.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.CustomLoginSignupFormFragment;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LoginFragment;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.UpdateUserFragment;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private PreferencesDelegate preferencesDelegate;

    private PreferenceCategory userInfoCategory;
    private UserInfoPreference userInfoPreference;
    private UpdateProfilePreference updateProfilePreference;
    private Preference oAuthLogoutPreference;
    private Preference clearUnfinishedPreference;

    private PreferenceCategory appSettingsCategory;
    private LocationPreference locationPreference;
    private DistanceUnitPreference distanceUnitPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyActionBarStyle();

        preferencesDelegate = PreferencesDelegate.getInstance();

        // The findPreference calls below depend on these keys existing in the resource. A missing
        // key gives null, and the next method call on it throws NullPointerException.
        addPreferencesFromResource(R.xml.preferences);

        userInfoCategory = (PreferenceCategory) findPreference("user_info_cat");
        userInfoCategory.setTitle(Utils.getLocalString("userInfoButton", "User Info"));

        appSettingsCategory = (PreferenceCategory) findPreference("app_settings_cat");
        appSettingsCategory.setTitle(Utils.getLocalString("settingsTitle"));

        locationPreference = (LocationPreference) findPreference("pref_location");
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the location settings screen with the goal of changing the user's
                // location. onResume later refreshes this entry's summary.
                Intent i = new Intent(getActivity(), LocationSettingsActivity.class);
                i.putExtra(LocationSettingsActivity.GOAL_KEY, LocationSettingsActivity.GOAL_CHANGE_USER_LOCATION);
                startActivity(i);
                // Returning false reports the click as not consumed, so the Preference's default
                // click handling still runs.
                return false;
            }
        });

        distanceUnitPreference = (DistanceUnitPreference) findPreference("pref_distance_unit");
            
        userInfoPreference = (UserInfoPreference) findPreference("pref_user_info");
        userInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
                // Login state is tested by identity against the EMPTY_USER instance, not with
                // equals, so only that exact object counts as signed out.
                if (userLoginInfo == SnappiiApplication.EMPTY_USER) {
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    Config config = SnappiiApplication.getConfig();
                    // A non-blank default login form id takes precedence. That custom form
                    // replaces the whole activity content and is added to the back stack, so Back
                    // returns to settings. Otherwise a LoginFragment dialog is shown.
                    if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                        ft.replace(android.R.id.content, CustomLoginSignupFormFragment.create(config.getDefaultLoginFormId()))
                                .addToBackStack(null)
                                .setCustomAnimations(R.anim.slide_from_right, R.anim.no_animation)
                                .commit();
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.show(ft, "user_info_fragment");
                    }

                } else {
                    // For a signed-in user the same entry acts as logout, matching the
                    // "logoutButton" title that UserInfoPreference shows in that state.
                    LoginUtils.logout(false, getActivity());
                }
                return false;
            }
        });

        updateProfilePreference = (UpdateProfilePreference) findPreference("pref_update_profile");
        updateProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                UpdateUserFragment updateUserFragment = new UpdateUserFragment();
                updateUserFragment.show(ft, "dialog");
                return false;
            }
        });

        updateUserInfoCategory();

        oAuthLogoutPreference = findPreference("pref_oauth_logout");
        // The OAuth logout entry is kept only when some data source uses OAuth. Otherwise it is
        // removed from the user-info category so it never appears.
        if (DataSourceUtils.hasDataSourceWithOAuth()) {
            oAuthLogoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Logout runs off the main thread. The user-changed flag is set before
                            // the hosting activity is finished in onPostExecute, and true marks
                            // the click as handled.
                            DataSourceUtils.logoutFromOAuthDataSources();
                            PreferencesListener.getInstance().setUserChanged(true);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            getActivity().finish();
                        }
                    }.execute();
                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(oAuthLogoutPreference);
        }

        clearUnfinishedPreference = findPreference("clearUnfinishedPreference");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    /**
     * Sets the localized title and the configured nav-bar colour only when both an action bar and
     * a config exist. In preview mode it also loads the app icon asynchronously.
     */
    private void applyActionBarStyle() {
        Config config = SnappiiApplication.getConfig();
        SnappiiApplication application = SnappiiApplication.getInstance();
        final ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null && config != null) {
            actionBar.show();
            actionBar.setTitle(Utils.getLocalString("settingsButton", "Settings"));
            actionBar.setBackgroundDrawable(new ColorDrawable(SnappiiApplication.getConfig().getNavBarColor().toColor()));

            if (application.isPreview()) {
                String iconUrl = application.getCurrentApp().getIcon();
                if (StringUtils.isNotBlank(iconUrl)) {
                    ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // setIcon is applied only on Ice Cream Sandwich or later, and any
                            // exception is just logged. The other listener callbacks are empty, so
                            // a failed or cancelled load leaves the current icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                try {
                                    actionBar.setIcon(new BitmapDrawable(getResources(), bitmap));
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Recomputes the title, summary and enabled state of both user entries from the current user
     * info.
     */
    private void updateUserInfoCategory() {
        userInfoPreference.update();
        updateProfilePreference.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while resumed and is removed again in onPause, so no
        // change callbacks arrive while the fragment is paused.
        PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);

        // Summaries are refreshed on every resume so that values changed in other screens, such as
        // the location settings activity started above, show on return.
        locationPreference.updateSummary();
        distanceUnitPreference.updateSummary();

        // Login or logout may have happened in a fragment or dialog opened from this screen, so
        // the user entries are rebuilt on every resume.
        updateUserInfoCategory();

        Activity activity = getActivity();
        // Both the activity and its action bar may be null here, so the title is only set when
        // both exist.
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(Utils.getLocalString("settingsButton", "Settings"));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. A changed username rebuilds the user entries so the summary
        // shows the new name.
        if (key.equals("username")) {
            updateUserInfoCategory();
        }
    }
}
