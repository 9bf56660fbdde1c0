/*
 * Shows a title-less dialog for editing the signed-in user's name, email and password, pre-filled
 * from the application's user info. Pressing save checks on the device that the new password and
 * its repeat match. It then sends the user id, new email, new name, new password and current
 * password through a NewSnappiiRequestor, which is created in onCreate and destroyed in onDestroy.
 * On success the dialog closes with a toast; on a server error the server's message is shown.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class UpdateUserFragment
extends DialogFragment
{
    private static final String TAG = UpdateUserFragment.class.getName();
    
    private NewSnappiiRequestor requestor;
    Config config = null;
    /**
     * Kept as a field because localize sets its text after the click handler is attached.
     */
    Button btnSave = null;
    EditText txtUserName;
    EditText txtEmail;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        requestor = new NewSnappiiRequestor (getActivity ());
    }
    
    @Override
    public  View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        final View mainView = inflater.inflate (R.layout.fragment_update_user, container, false);
        // requestFeature has to be called before the window content is set, so it happens while
        // the view is built.
        getDialog ().getWindow ().requestFeature (Window.FEATURE_NO_TITLE);
        try {
            config = SnappiiApplication.getConfig ();
            btnSave = (Button) mainView.findViewById (R.id.saveUserData);
            btnSave.setOnClickListener (new OnClickListener () {
                @Override
                public void onClick (View view) {
                    // Reads the new password from txtPass, its repeat from oldPass and the current
                    // password from txtOldPass.
                    TextView textViewNewPassword = (TextView) mainView.findViewById (R.id.txtPass);
                    TextView textViewVerNewPassword = (TextView) mainView.findViewById (R.id.oldPass);
                    TextView textViewOldPassword = (TextView) mainView.findViewById (R.id.txtOldPass);
                    TextView textViewEmail = (TextView) mainView.findViewById (R.id.txtEmail);
                    TextView textViewUsername = (TextView) mainView.findViewById (R.id.txtUser);
                    
                    String newPassword = textViewNewPassword.getText ().toString ();
                    String verifyPassword = textViewVerNewPassword.getText ().toString ();
                    String currentPassword = textViewOldPassword.getText ().toString ();
                    String newEmail = textViewEmail.getText ().toString ();
                    String newName = textViewUsername.getText ().toString ();
                    
                    // Only the two new-password fields are compared, and the message is fixed
                    // English text. Leaving both empty makes them equal, so the request is still
                    // sent with an empty new password.
                    if (!newPassword.equals (verifyPassword)) {
                        Toast.makeText (getActivity (), "Your new password is not equal verification password.", Toast.LENGTH_LONG).show ();
                    } else {
                        try {
                            // If getUserInfo() returns null, this call throws, and the catch below
                            // only logs it.
                            requestor.getUpdateUser (SnappiiApplication.getInstance ().getUserInfo ().getId (), newEmail, newName,
                                    newPassword, currentPassword, new BaseAsyncHandler<UserLoginInfo> () {
                                        public void onSuccess (UserLoginInfo result) {
                                            // Closes the dialog, then confirms with a fixed
                                            // English toast.
                                            dismiss ();
                                            
                                            Toast.makeText (getActivity (), "Your profile was updated successfully.", Toast.LENGTH_LONG).show ();
                                        }
                                        
                                        @Override
                                        public void onError (Exception e) {
                                            // The same rule as in the sign-up dialog applies: a
                                            // Snappii code selects the server's message, otherwise
                                            // the exception's message is used, and other exception
                                            // types show nothing.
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
                        } catch (Exception e) {
                            Log.e (TAG, e.getMessage (), e);
                        }
                    }
                }
            });
            
            // Pre-fills name and email after the click handler is set. If user info is missing,
            // the exception skips pre-fill and localization, but the save button still works.
            txtUserName = (EditText) mainView.findViewById (R.id.txtUser);
            txtUserName.setText (SnappiiApplication.getInstance ().getUserInfo ().getName ());
            txtEmail = (EditText) mainView.findViewById (R.id.txtEmail);
            txtEmail.setText (SnappiiApplication.getInstance ().getUserInfo ().getEmail ());
            localize (mainView);
        } catch (Exception ex) {
            // Any setup failure is logged and the partly prepared view is still returned.
            Log.e (TAG, "On update user form", ex);
        }
        
        return mainView;
    }
    
    /**
     * Sets the labels and the button text from localized strings. It relies on btnSave having been
     * assigned above, so it must run after the button lookup.
     */
    private void localize (View view) {
        TextView txtUserLabel = (TextView) view.findViewById (R.id.usernamePrompt);
        txtUserLabel.setText (Utils.getLocalString ("userNamePlaceholder"));
        
        TextView txtEmailLabel = (TextView) view.findViewById (R.id.emailAddressPrompt);
        txtEmailLabel.setText (Utils.getLocalString ("emailAddressPlaceholder"));
        
        TextView txtNewPasLabel = (TextView) view.findViewById (R.id.passwordPrompt);
        txtNewPasLabel.setText (Utils.getLocalString ("newPasswordPlaceholder"));
        
        // The verify-password label uses the txtMemberLabel id in this layout.
        TextView txtVerPasLabel = (TextView) view.findViewById (R.id.txtMemberLabel);
        txtVerPasLabel.setText (Utils.getLocalString ("newPasswordVerifyPlaceholder"));
        
        TextView txtOldPasLabel = (TextView) view.findViewById (R.id.txtOldPasLabel);
        txtOldPasLabel.setText (Utils.getLocalString ("oldpasswordPlaceholder"));
        
        btnSave.setText (Utils.getLocalString ("saveButton"));
    }
    
    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Releases the requestor that onCreate created.
        requestor.destroy ();
    }
}
