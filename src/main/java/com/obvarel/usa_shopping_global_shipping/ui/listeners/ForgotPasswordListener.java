/*
 * Asks the server to send a password email for an address read from a login form value or a text
 * field. A click hides the keyboard first. Without a connection it only shows an alert. Otherwise
 * it reads the address, rejects a blank one, and sends an asynchronous request whose result
 * appears as a toast. The text-field constructor is meant for direct clicks, and the form-view
 * constructor for execute, which clicks with the stored view.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements View.OnClickListener, Executor {

    public static final String TAG = ForgotPasswordListener.class.getSimpleName();

    /**
     * Keeps the address last read. When neither source is set, the previous value stays, and a
     * null value fails the blank check.
     */
    private String email;
    private TextView emailInput;
    private SFormValue formValue;
    private NewSnappiiRequestor requestor;
    private View view;

    public ForgotPasswordListener(TextView emailInput, NewSnappiiRequestor requestor) {
        this.emailInput = emailInput;
        this.requestor = requestor;
    }

    public ForgotPasswordListener(SView sView, SFormValue formValue, NewSnappiiRequestor requestor) {
        this.formValue = formValue;
        this.requestor = requestor;
        // The SView given here must also be a View, because execute passes it to onClick.
        this.view = (View) sView;
    }

    @Override
    public void onClick(View view) {
        final Context context = view.getContext();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before any dialog or toast appears.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        boolean isConnect = Utils.isConnected();
        // The no-connection dialog can only be closed with its single button, which just dismisses
        // it.
        if (!isConnect) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(
                        Utils.getLocalString("noInternetConnection", "No internet connection"))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The form's login value wins over the text field when both could supply an address.
            if (formValue != null) {
                email = formValue.getLoginValue().getEmail();
            } else if (emailInput != null) {
                email = emailInput.getText().toString();
            }
            // isBlank rejects null, empty and whitespace-only addresses before any request is
            // made.
            if (StringUtils.isBlank(email)) {
                Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage"), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Exceptions thrown while starting the request are only logged. Errors that
                    // arrive later go to onError.
                    requestor.getForgotPassword(email, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // A success toast appears only when the response text contains
                            // "Success". Any other response shows nothing.
                            if (result.contains("Success")) {
                                Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage", "Email with password was send on your email."), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Only SHttpException errors reach the user. The server's own message
                            // is used when it sent an error code, otherwise the exception message.
                            if (e instanceof SHttpException) {
                                SHttpException snappiiHttpError = (SHttpException)e;
                                String message;
                                if (snappiiHttpError.getSnappiiCode() != null) {
                                    message = snappiiHttpError.getSnappiiMessage();
                                } else {
                                    message = snappiiHttpError.getMessage();
                                }
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

        }
    }

    @Override
    public void execute() {
        // Reuses the view stored by the form-view constructor as the click source.
        onClick(view);
    }
}
