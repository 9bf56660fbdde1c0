/*
 * Shows a title-less sign-up dialog that checks a name, email and password on the device, sends
 * them through a NewSnappiiRequestor and, on success, logs the new user in. The requestor is
 * created in onCreate and destroyed in onDestroy, so it lives as long as the fragment does. The
 * sign-up click handler builds an asynchronous handler. Its onSuccess either hands the result to
 * the listener set by setListener or, when none is set, asks the hosting activity to re-render the
 * app; its onError shows the server's message.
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
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;
import com.obvarel.usa_shopping_global_shipping.interfaces.LoginSignupListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class SignupFragment 
extends DialogFragment
{
    /**
     * Log tag built from the full class name, so log entries carry the package path.
     */
    private static final String TAG = SignupFragment.class.getName();
    
    private View view;
    Config config;
    private NewSnappiiRequestor requestor;
    /**
     * Set through setListener; when it is null, a successful sign-up falls back to casting the
     * host activity to TabBottomAppActivity.
     */
    private LoginSignupListener listener;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        requestor = new NewSnappiiRequestor (getActivity ());
    }
    
    @Override
    public  View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        view = inflater.inflate (R.layout.fragment_signup, container, false);
        
        // requestFeature has to be called before the window's content is set, so it is done here
        // while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        try {
            config = SnappiiApplication.getConfig ();

            Button btnSignup = (Button) view.findViewById (R.id.btnSignup);
            
            // One shared listener flips the checked state of whichever CheckedTextView was tapped;
            // a CheckedTextView does not toggle itself on click.
            OnClickListener checkedTextViewOnClickListener = new OnClickListener () {
                @Override
                public void onClick (View v) {
                    CheckedTextView checkedTextView = (CheckedTextView) v;
                    checkedTextView.setChecked(!checkedTextView.isChecked());
                }
            };  
            
            CheckedTextView ctvSignupupdates = (CheckedTextView) view.findViewById (R.id.signupupdates);
            ctvSignupupdates.setOnClickListener (checkedTextViewOnClickListener);
            
            CheckedTextView ctvSignuplocation = (CheckedTextView) view.findViewById (R.id.signuplocation);
            ctvSignuplocation.setOnClickListener (checkedTextViewOnClickListener);

            config = SnappiiApplication.getConfig ();
             
            // The member-number label and field are made visible only when the configured member
            // type is the owner-assigned one; any other or missing type leaves them as the layout
            // defines them.
            if (config.getMemberType () != null) {
                final String memberType = config.getMemberType ();
                if (memberType.equals (UserTypeSettings.MEMBER_TYPE_OWNER_ASSIGNED)) {
                    TextView txtMemberLabel = (TextView) view.findViewById (R.id.txtMemberLabel);
                    txtMemberLabel.setVisibility (View.VISIBLE);
                    EditText txtMemberIdnumber = (EditText) view.findViewById (R.id.memberIdnumber);
                    txtMemberIdnumber.setVisibility (View.VISIBLE);
                }
            }
            
            btnSignup.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Closes the soft keyboard for the button's window before the fields are
                    // validated.
                    InputMethodManager imm = (InputMethodManager) v.getContext ().getSystemService (Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow (v.getWindowToken (), 0);
                    
                    try {
                        EditText txtLogin = (EditText) view.findViewById (R.id.txtEmail);
                        EditText txtPass = (EditText) view.findViewById (R.id.txtPass);
                        EditText txtName = (EditText) view.findViewById (R.id.txtUser);
                        
                        final String password = txtPass.getText ().toString ();
                        final String username = txtName.getText ().toString ();
                        final boolean emailIsValid = Patterns.EMAIL_ADDRESS.matcher (txtLogin.getText ().toString ()).matches ();
                        // Sign-up is requested only when the email matches Android's email
                        // pattern, the name is not blank and the trimmed password has at least
                        // eight characters. The password is sent untrimmed, so " abcd1234 " passes
                        // with eight trimmed characters and is sent with its spaces.
                        if (emailIsValid && password.trim ().length () != 0 && username.trim ().length () != 0 && password.trim ().length () >= 8) {
                            requestor.signupUser (txtLogin.getText ().toString (), username, password, null, null, null, null, null, null, null, new BaseAsyncHandler<UserLoginInfo> () {
                                public void onSuccess (UserLoginInfo result) {
                                    // Dismisses the dialog, then stores the session through
                                    // LoginUtils together with the password typed here.
                                    dismiss ();
                                    
                                    LoginUtils.loginUser (result, view.getContext (), password);
                                    Toast.makeText (getActivity (), Utils.getLocalString ("signupSuccessMessage", "You have successfully registered"), Toast.LENGTH_LONG).show ();
                                    
                                    // Without a listener, the cast requires the hosting activity
                                    // to be a TabBottomAppActivity; any other host throws
                                    // ClassCastException inside this callback.
                                    if (listener != null) {
                                        listener.onSignup (result);
                                    } else {
                                        ((TabBottomAppActivity) getActivity ()).renderApp ();
                                    }
                                }

                                @Override
                                public void onError (Exception e) {
                                    // Only SHttpException failures produce a message. A Snappii
                                    // code means the server supplied its own message; otherwise
                                    // the exception's message is shown. Other exception types are
                                    // not reported to the user.
                                    if (e instanceof SHttpException) {
                                        SHttpException snappiiHttpError = (SHttpException) e;
                                        
                                        final String message;
                                        if (snappiiHttpError.getSnappiiCode () != null) {
                                            message = snappiiHttpError.getSnappiiMessage ();
                                        } else {
                                            message = snappiiHttpError.getMessage ();
                                        }
                                        
                                        Toast.makeText (getActivity (), message, Toast.LENGTH_LONG).show ();
                                    }
                                }
                            });
                        } else {
                            // Messages follow a fixed priority: blank name, then invalid email,
                            // then blank password, then length. For example, name "ann", a valid
                            // email and password "short" reach the last branch and show
                            // passwordLengthMessage.
                            final String message;
                            if (username.trim ().length () == 0) {
                                message = Utils.getLocalString ("userNeededMessage");
                            } else if (!emailIsValid) {
                                message = Utils.getLocalString ("emailAddressNeededMessage");
                            } else if (password.trim ().length () == 0) {
                                message = Utils.getLocalString ("passwordNeededMessage");
                            } else {
                                message = Utils.getLocalString ("passwordLengthMessage");
                            }
                            
                            Toast.makeText (getActivity (), message, Toast.LENGTH_LONG).show ();
                        }
                    } catch (Exception e) {
                        // Any failure while reading the fields or starting the request is logged,
                        // and the dialog stays open.
                        Log.e (TAG, "On signup", e);
                    }
                }
            });

            localize (view);
        } catch (Exception e) {
            // A failure while wiring the form is logged and the view is still returned, possibly
            // without handlers or localized labels.
            Log.e (TAG, "Signup activity", e);
        }
        
        return view;
    }
    
    /**
     * Call this before the user signs up; the value is read only when the request succeeds.
     */
    public void setListener (LoginSignupListener listener) {
        this.listener = listener;
    }
    
    /**
     * Replaces the prompt and button texts with strings looked up by key through Utils.
     */
    private void localize (View view) {
        Utils.localizeView (view, R.id.usernamePrompt, "userNamePlaceholder");
        Utils.localizeView (view, R.id.emailAddressPrompt, "sortEmailAddressHeader");
        Utils.localizeView (view, R.id.passwordPrompt, "passwordPlaceholder");
        Utils.localizeView (view, R.id.btnSignup, "signupButton");
    }
    
    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Releases the requestor that onCreate created.
        requestor.destroy ();
    }
}
