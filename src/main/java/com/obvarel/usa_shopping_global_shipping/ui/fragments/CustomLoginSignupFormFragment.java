/*
 * Shows a FormFragment login or signup form for one control id and pops itself off the back stack
 * once the user is signed in. It pops after FormFragment's own onLogin or onSignup handling, and
 * also when the "username" user setting changes while resumed. The preference listener is
 * registered in onResume and removed in onPause, so changes made while paused are not seen. The
 * control id lives in a field, and is also written to the arguments and the saved state so it
 * survives recreation.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.UserActivitySender;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

public class CustomLoginSignupFormFragment extends FormFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String controlId;

    /**
     * Sets the field directly and also puts DEFAULT navigation actions and the control id into the
     * arguments, so the instance works before any state is restored.
     */
    public static CustomLoginSignupFormFragment create(String controlId) {
        CustomLoginSignupFormFragment customLoginForm = new CustomLoginSignupFormFragment();
        customLoginForm.controlId = controlId;
        Bundle args = new Bundle();
        args.putSerializable("action_from", FormManager.NavigationAction.DEFAULT);
        args.putSerializable("action_to", FormManager.NavigationAction.DEFAULT);
        args.putInt("navigationDirection", 1);
        args.putString("ControlId", controlId);
        customLoginForm.setArguments(args);
        return customLoginForm;
    }

    @Override
    public void onLogin(UserLoginInfo userLoginInfo) {
        super.onLogin(userLoginInfo);
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onSignup(UserLoginInfo userLoginInfo) {
        super.onSignup(userLoginInfo);
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
        // A recreated instance starts with a null field, so the id is restored from the saved
        // bundle before sendActivity reports it.
        if (savedInstanceState != null && savedInstanceState.containsKey("CustomLoginFormControlId")){
            this.controlId = savedInstanceState.getString("CustomLoginFormControlId");
        }
        UserActivitySender.sendActivity("Custom login from settings", controlId);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change to the "username" key closes the form, whatever code made it.
        if (key.equals("username")) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under its own key, separate from the "ControlId" argument; onCreateView reads back
        // only this one.
        outState.putString("CustomLoginFormControlId", this.controlId);
    }
}
