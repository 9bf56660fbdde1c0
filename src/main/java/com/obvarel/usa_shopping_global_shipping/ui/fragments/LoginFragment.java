/*
 * A login dialog. onCreate creates the requestor, onCreateView wires the login, forgot-password
 * and signup buttons, and login() sends the checked email and password with the app id. On success
 * the dialog is dismissed and LoginUtils stores the user before the listener is told, or
 * TabBottomAppActivity.renderApp runs when there is no listener. The listener must be set before
 * the dialog is shown, because signup passes it on to SignupFragment. onDestroy releases the
 * requestor.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.interfaces.LoginSignupListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.ForgotPasswordListener;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

/**
 * Dialog that logs a user in with email and password. On success the user is stored with the typed
 * password, then the listener is told or, with no listener set, the host TabBottomAppActivity
 * re-renders. It also offers a password reminder and the signup dialog.
 */
public class LoginFragment
extends DialogFragment
{
    private static final String TAG = LoginFragment.class.getName();

    /**
     * Kept so the success callback can still take a context from it after dismiss() has run.
     */
    private View view;
    /**
     * Shared by the login request and the forgot-password listener.
     */
    private NewSnappiiRequestor requestor;
    private LoginSignupListener listener;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The requestor lives as long as the fragment and is released in onDestroy.
        requestor = new NewSnappiiRequestor (getActivity ());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate (R.layout.fragment_login, container, false);

        // requestFeature must run before the dialog's content is set. Doing it here, during view
        // creation, gives a dialog without a title bar.
        getDialog ().getWindow ().requestFeature (Window.FEATURE_NO_TITLE);

        // Any failure while wiring the views is logged, and the view is still returned, possibly
        // with some buttons not wired.
        try {
            final EditText txtEmail = (EditText) view.findViewById (R.id.txtEmail);
            final EditText txtPass = (EditText) view.findViewById (R.id.txtPass);
            txtEmail.setHint (Utils.getLocalString ("emailAddressPlaceholder", "Email address"));
            txtPass.setHint (Utils.getLocalString ("passwordPlaceholder", "Password"));

            Button btnLogin = (Button) view.findViewById (R.id.btnLogin);
            btnLogin.setText (Utils.getLocalString ("loginButton", "Login"));
            btnLogin.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    InputMethodManager imm = (InputMethodManager) v.getContext ().getSystemService (Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before any toast or request.
                    imm.hideSoftInputFromWindow (v.getWindowToken (), 0);

                    // The email is trimmed but the password is not. The password is only tested
                    // for being blank, so " pw " is sent as " pw ".
                    final String email = txtEmail.getText ().toString ().trim ();
                    final String password = txtPass.getText ().toString ();
                    // Only input that passes both checks reaches login(); each failed check shows
                    // its own toast and sends nothing.
                    if (!Patterns.EMAIL_ADDRESS.matcher (email).matches ()) {
                        Toast.makeText (getActivity (), Utils.getLocalString ("emailAddressNeededMessage", "Please enter a valid email address"), Toast.LENGTH_LONG).show ();
                    } else if (password.trim ().length () == 0) {
                        Toast.makeText (getActivity (), Utils.getLocalString ("passwordNeededMessage", "Please enter a password"), Toast.LENGTH_LONG).show ();
                    } else {
                        login (email, password);
                    }
                }
            });

            Button btnForgotPassword = (Button) view.findViewById (R.id.btnForgotPassword);
            btnForgotPassword.setText (Utils.getLocalString ("forgotPasswordButton", "Forgot password?"));
            // Reads the address typed into the same email field and sends its request through this
            // fragment's requestor.
            btnForgotPassword.setOnClickListener (new ForgotPasswordListener (txtEmail, requestor));

            Button btnSignup = (Button) view.findViewById (R.id.btnSignup);
            btnSignup.setText (Utils.getLocalString ("signupButton", "Sign up"));
            btnSignup.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    // The signup dialog takes over with the same listener.
                    SignupFragment signupFragment = new SignupFragment ();
                    signupFragment.setListener (listener);
                    // The signup dialog is shown in a new transaction before this dialog is
                    // dismissed.
                    signupFragment.show (getFragmentManager ().beginTransaction (), "dialog");
                    dismiss ();
                }
            });
        } catch (Exception e) {
            Log.e (TAG, "Login dialog", e);
        }

        return view;
    }

    private void login (String email, final String password) {
        try {
            // The app id from the app config goes with every login request.
            requestor.getUserLogin (email, password, SnappiiApplication.getConfig ().getAppId (), new BaseAsyncHandler<UserLoginInfo> () {
                public void onSuccess (UserLoginInfo result) {
                    // The dialog closes and the user is logged in before the listener hears of it.
                    dismiss ();

                    // The typed password goes to LoginUtils together with the server's login info.
                    LoginUtils.loginUser (result, view.getContext (), password);

                    if (listener != null) {
                        listener.onLogin (result);
                    } else {
                        ((TabBottomAppActivity) getActivity ()).renderApp ();
                    }
                }

                @Override
                public void onError (Exception e) {
                    // Only SHttpException produces a message; a server code selects the server's
                    // own message.
                    if (e instanceof SHttpException) {
                        SHttpException snappiiHttpError = (SHttpException) e;
                        final String message;
                        if (snappiiHttpError.getSnappiiCode () != null) {
                            message = snappiiHttpError.getSnappiiMessage ();
                        } else {
                            message = snappiiHttpError.getMessage ();
                        }
                        Toast.makeText (getActivity (), message, Toast.LENGTH_LONG).show ();
                    } else {
                        // Any other error is only logged, and the user sees nothing.
                        Log.e (TAG, "On login", e);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while the request is being started are logged the same way and do
            // not reach the user.
            Log.e (TAG, "On login", e);
        }
    }

    /**
     * A null listener makes a successful login fall back to renderApp on the host activity.
     */
    public void setListener (LoginSignupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Releases the requestor made in onCreate. This happens when the fragment is destroyed,
        // not when the dialog is dismissed.
        requestor.destroy ();
    }
}
