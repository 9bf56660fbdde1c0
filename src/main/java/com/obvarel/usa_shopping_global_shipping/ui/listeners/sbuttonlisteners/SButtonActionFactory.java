/*
 * Turns a clicked button view into the Executor that carries out its action. The factory is set up
 * through chained setters with the sibling buttons, the form value, a network requestor and the
 * parent view. getListener then looks up the button's control definition in the app config by the
 * view's control id and picks an executor by control type. Many branches read values from the form
 * value's data source item and fall back to the control's static settings when no item or field id
 * is present. Buttons that match no specific type become form-button clicks, and that fallback can
 * replace the shared form value's item before passing it on.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.UserActivitySender;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToContactsButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToFavoritesButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculateButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CallButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ClearButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.EmailButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.EmailPhotoButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ForgotPasswordButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.GetDirectionsButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.LogoutButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.NavigationButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PDFButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PostFacebookButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.PostTwitterButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.QRCodeButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.RemoveAccountButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ResetButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SelectContactButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SendSMSButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShareButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SignupButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubmitButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubscriptionButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.interfaces.InvalidateListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.AddToContactListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.CalculateButtonListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.ForgotPasswordListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.GetDirectionsButtonListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.LoginClickListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.LogoutClickListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.PDFRunListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.PostFacebookListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.PostTwitterListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.QrCodeButtonListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SelectContactListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SelectImageListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SendEmailListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SendSMSListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SignupClickListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SAdvancedListView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The fields start null and are set only by the setters, so callers must set whatever the button
 * types in use need before calling getListener.
 */
public class SButtonActionFactory {
    private List<SnappiiButton> buttons;
    private SFormValue formValue;
    private NewSnappiiRequestor requestor;
    private View parentView;

    /**
     * Records the click as user activity before any lookup, then dispatches through an if-else
     * chain. The first matching control type wins, so the order of the checks decides which
     * executor a control matching several of them gets.
     */
    public Executor getListener(final SView view) {
        UserActivitySender.sendActivity("ClickedTabNative", view.getControlId());
        Executor result = null;
        final SnappiiButton button = SnappiiApplication.getConfig().getControlById(view.getControlId());
        // The view is cast to an Android View. Its context is passed to the executors, and for
        // login-style buttons it must be a TabBottomAppActivity, since it is cast to one.
        final Context context = ((View) view).getContext();
        if (button instanceof ShareButton) {
            // Sharing needs the sibling buttons; without setButtons or setButtonsFromPages this
            // branch throws InvalidParameterException.
            if (buttons == null) {
                throw new InvalidParameterException();
            }
            result = new ShareSubmit((ShareButton) button, view, formValue, buttons);
        } else if (button instanceof SelectContactButton) {
            // Selecting a contact needs only the context and the control id.
            result = new SelectContactListener(context, ((SelectContactButton) button).getControlId());
        } else if (button instanceof AddToContactsButton) {
            final AddToContactsButton contactsButton = (AddToContactsButton) button;
            // With no data source item, the contact details come from the control's fixed values.
            // This branch and most later ones call formValue directly, so a form value must have
            // been set.
            if (formValue.getDatasourceItem() == null) {
                result = new AddToContactListener(context, contactsButton.getName(), contactsButton.getAddress(), contactsButton.getPhone(), contactsButton.getEmail(), contactsButton.getCompany());
            } else {
                // Each contact detail is read from the item by the field id configured on the
                // control. A detail whose value is not found stays an empty string, so the contact
                // is still created from the remaining fields.
                SValue name = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getNameFieldId());
                SValue address = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getAddressFieldId());
                SValue phone = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getPhoneFieldId());
                SValue email = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getEmailFieldId());
                SValue company = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getCompanyFieldId());
                String nameString = "", addressString = "", phoneString = "", emailString = "", companyString = "";
                if (name != null) {
                    nameString = name.getTextValue();
                }
                if (address != null) {
                    addressString = address.getTextValue();
                }
                if (phone != null) {
                    phoneString = phone.getTextValue();
                }
                if (email != null) {
                    emailString = email.getTextValue();
                }
                if (company != null) {
                    companyString = company.getTextValue();
                }

                result = new AddToContactListener(context, nameString, addressString, phoneString, emailString, companyString);
            }
        } else if (button instanceof PostTwitterButton) {
            result = new PostTwitterListener(context, ((PostTwitterButton) button).getPostText());
        } else if (button instanceof EmailButton) {
            // Starts from the control's static address and text, and overrides each one only when
            // an item exists and the matching field id is non-blank.
            String emailText = ((EmailButton) button).getEmailText();
            String emailAddress = ((EmailButton) button).getEmailAddress();
            String emailFieldId = ((EmailButton) button).getEmailFieldId();
            SValue value;
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            if (datasourceItem != null) {
                if(StringUtils.isNotBlank(emailFieldId)) {
                    value = datasourceItem.getValues().get(emailFieldId);
                    emailAddress = value.getTextValue();
                }
                String emailTextFieldId = ((EmailButton) button).getEmailTextFieldId();
                if(StringUtils.isNotBlank(emailTextFieldId)){
                    value = datasourceItem.getValues().get(emailTextFieldId);
                    emailText = value.getTextValue();
                }
            }
            result = new SendEmailListener(context, emailText, emailAddress);
        } else if (button instanceof PostFacebookButton) {
            final PostFacebookButton facebookButton = (PostFacebookButton) button;
            result = new PostFacebookListener(context, facebookButton.getPostText());
        } else if (button instanceof EmailPhotoButton) {
            final EmailPhotoButton emailPhotoButton = (EmailPhotoButton) button;
            result = new SelectImageListener(context, emailPhotoButton);
        } else if (button instanceof PDFButton) {
            final PDFButton pdfButton = (PDFButton) button;
            // The configured URL is used unless there is both an item and a field id; in that case
            // the item field's text supplies the URL.
            if (formValue.getDatasourceItem() == null || StringUtils.isBlank(pdfButton.getFieldId())) {
                result = new PDFRunListener(context, pdfButton.getUrl(), view);
            } else {
                final SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), pdfButton.getFieldId());
                result = new PDFRunListener(context, value.getTextValue(), view);
            }
        } else if (button instanceof LoginButton) {
            // The login, signup, logout, remove-account and subscription executors need the
            // hosting activity, so a context of another type makes the cast throw
            // ClassCastException.
            result = new LoginClickListener((TabBottomAppActivity) context);
        } else if (button instanceof SignupButton) {
            result = new SignupClickListener((TabBottomAppActivity) context);
        } else if (button instanceof LogoutButton) {
            result = new LogoutClickListener((TabBottomAppActivity) context);
        } else if (button instanceof RemoveAccountButton) {
            result = new RemoveAccountButtonListener((TabBottomAppActivity) context, requestor);
        } else if (button instanceof SubmitButton) {
            // Submit, reset, clear and calculate act on the parent view, so setParentView must be
            // called for forms that use them.
            result = new SubmitButtonListener(context, (SubmitButton) button, parentView);
        } else if (button instanceof ResetButton) {
            result = new ResetButtonListener(context, parentView);
        } else if (button instanceof ClearButton) {
            result = new ClearButtonListener(context, parentView);
        } else if (button instanceof ForgotPasswordButton) {
            // Forgot-password and remove-account both take the requestor, so setRequestor is
            // needed wherever either button appears.
            result = new ForgotPasswordListener(view, formValue, requestor);
        } else if (button instanceof CallButton) {
            final DatasourceItem item = formValue.getDatasourceItem();
            // This uses the same fallback as the PDF branch: the static phone number unless both
            // an item and a non-blank phone field id are present.
            if(item == null || StringUtils.isBlank(((CallButton) button).getPhoneFieldId())) {
                result = new CallButtonClick(context, ((CallButton) button).getPhoneNumber());
            }else{
                SValue value = DataSourceUtils.getValueFromDSByFiledId(item, ((CallButton) button).getPhoneFieldId());
                result = new CallButtonClick(context, value.getTextValue());
            }
        } else if (button instanceof SendSMSButton) {
            String phoneNumber = ((SendSMSButton) button).getPhoneNumber();
            String messageText = ((SendSMSButton) button).getMessageText();
            String textFieldId = ((SendSMSButton) button).getMessageTextFieldId();
            String phoneFieldId = ((SendSMSButton) button).getPhoneFieldId();
            if(formValue.getDatasourceItem() != null){
                // A field id overrides the static value only if it is non-empty, is not the
                // "_dontuse_" marker and is a key in the item's values. For example, a phone field
                // id absent from the item keeps the control's static phone number.
                if(StringUtils.isNotEmpty(phoneFieldId) && !"_dontuse_".equals(phoneFieldId) && formValue.getDatasourceItem().getValues().containsKey(phoneFieldId)) {
                    phoneNumber = formValue.getDatasourceItem().getValues().get(phoneFieldId).getTextValue();
                }
                if(StringUtils.isNotEmpty(textFieldId) && !"_dontuse_".equals(textFieldId) && formValue.getDatasourceItem().getValues().containsKey(textFieldId)){
                    messageText = formValue.getDatasourceItem().getValues().get(textFieldId).getTextValue();
                }
            }
            result = new SendSMSListener(context, phoneNumber, messageText);
        } else if (button instanceof QRCodeButton) {
            result = new QrCodeButtonListener(context, (QRCodeButton) button);
        }else if(button instanceof UniversalFormControl && ((UniversalFormControl)button).isUseInvisibleFormMode()) {
            InvisibleSubmitListener submitListener = new InvisibleSubmitListener(context, (UniversalFormControl)button, formValue != null ? formValue.getDatasourceItem() : null);
            if(parentView instanceof InvalidateListener) {
                submitListener.setInvalidateListener((InvalidateListener) parentView);
            }
            result = submitListener;
        }else if(button instanceof CalculateButton){
            // Calculation receives the sibling buttons and the form value as well as the parent
            // view.
            result = new CalculateButtonListener(context, (CalculateButton) button, parentView, buttons, formValue);
        }else if(button instanceof GetDirectionsButton){
            result = new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) button);
        }else if(button instanceof SubscriptionButton){
            result = new SubscriptionButtonClick(button.getControlId(), (TabBottomAppActivity) context);
        }else if(button instanceof NavigationButton){
            // Navigation gets the parent view only when it is a FormView, and null otherwise.
            result = new SNavigationButtonClick(context, (NavigationButton)button, parentView instanceof FormView ? (FormView) parentView : null);
        }else if(TableSelectionControl.isTableSelectionControl(button)){
            SViewListener listener = parentView instanceof SViewListener ? (SViewListener)parentView : null;
            result = new TableSelectionClick(button.getControlId(), (SView) view, listener, formValue);
        }else if(button instanceof AddToFavoritesButton){
            result = new SAddToFavoritesClick(context, (View) view, parentView, button, formValue);
        } else if (formValue != null) {
            Config config = SnappiiApplication.getConfig();
            // Inside an advanced list, a form whose data source action targets a different data
            // source than the current item does not receive that item unchanged. It gets a new
            // empty child item when a relationship links the two, and no item otherwise. This
            // changes the shared form value in place.
            if (parentView instanceof SAdvancedListView) {
                String formId = button.getControlId();
                SnappiiButton control = SnappiiApplication.getConfig().getControlById(formId);
                if (control instanceof UniversalFormControl) {
                    FormAction dsAction = ((UniversalFormControl) control).getDataSourceAction();
                    if (dsAction != null) {
                        DataSource datasourceToSubmit = config.getDataSourceById(dsAction.getDataSourceId());
                        // Assumes the form value holds an item here. Example: an item from data
                        // source 5 and a form submitting to data source 9. A relationship with
                        // parent 5 and child 9 replaces the item with an empty child for data
                        // source 9 built from it; with no such relationship, the item is set to
                        // null.
                        if (datasourceToSubmit != null && datasourceToSubmit.getId() != formValue.getDatasourceItem().getDataSourceId()) {
                            boolean submitToChild = false;
                            // Only the target data source's relationships are searched, and the
                            // first match stops the loop.
                            for (Relationship relationship : datasourceToSubmit.getRelationships()) {
                                if (relationship.getChildDataSourceId() == datasourceToSubmit.getId() && relationship.getParentDataSourceId() == formValue.getDatasourceItem().getDataSourceId()) {
                                    formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), datasourceToSubmit.getId()));
                                    submitToChild = true;
                                    break;
                                }
                            }
                            if (!submitToChild) {
                                formValue.setDatasourceItem(null);
                            }
                        }
                    }
                }
            }
            result = new SFormButtonClick(button.getControlId(), formValue);
        } else {
            // Without a form value, the form button runs with no item.
            result = new SFormButtonClick(button.getControlId(), null);
        }
        return result;
    }

    /**
     * Each setter returns this, so the setters can be chained before getListener.
     */
    public SButtonActionFactory setButtons(List<SnappiiButton> buttons) {
        this.buttons = buttons;
        return this;
    }

    /**
     * Flattens the per-page lists into one list in page order and keeps duplicates. A null outer
     * list throws when iterated.
     */
    public SButtonActionFactory setButtonsFromPages(List<List<SnappiiButton>> buttons) {
        List<SnappiiButton> buttonList = new ArrayList<>();
        for (List<SnappiiButton> tempList : buttons) {
            buttonList.addAll(tempList);
        }
        this.buttons = buttonList;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }
}
