/*
 * Sign-up variant of PopupReminder that supplies the dialog's title, message, button labels, a
 * type string and the action for the positive button. Each text getter passes a localization key
 * and an English default to Utils.getLocalString. The positive action starts the sign-up flow
 * through SignupClickListener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;

import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SignupClickListener;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class SignUpPopupReminder extends PopupReminder
{

    public SignUpPopupReminder(Context context)
    {
        super(context);
    }

    @Override
    protected String getTitle()
    {
        return Utils.getLocalString("signUpDialogTitle", "Sign Up");
    }

    @Override
    protected String getMessage()
    {
        return Utils.getLocalString("signUpDialogText", "To unlock all app features and to receive free live support please sign up. It is free and won't take more than a minute.");
    }

    @Override
    protected String getDialogType()
    {
        // Returned literally as this reminder's type string; changing it changes the value the
        // base class receives.
        return "sing_up_dialog";
    }

    @Override
    protected String getPositiveButtonLabel()
    {
        return Utils.getLocalString("signUpDialogSignUpButtonTitle", "Sign up");
    }

    @Override
    protected String getRemindMeLaterButtonLabel()
    {
        return Utils.getLocalString("signUpDialogRemindMeLaterButtonTitle", "Remind me later");
    }

    @Override
    protected String getNegativeButtonLabel()
    {
        return Utils.getLocalString("signUpDialogNoThanksButtonTitle", "No, thanks");
    }

    @Override
    protected Runnable getPositiveAction()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The context must be a TabBottomAppActivity; any other context makes this cast
                // throw when the positive button's action runs.
                SignupClickListener signupClickListener = new SignupClickListener((TabBottomAppActivity) getContext());
                signupClickListener.execute();
            }
        };
    }

}
