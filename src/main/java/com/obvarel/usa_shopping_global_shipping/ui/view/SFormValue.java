/*
 * Collects a form's entered values as a list of child SValue entries keyed by control id; children
 * may themselves be nested forms. Adding a value first removes any entry with the same id anywhere
 * in the tree, and lookups search the tree depth-first. The login and sign-up objects are built by
 * walking the configured control's pages and reading the child value behind each LoginSignUpInput,
 * according to its login field. toString joins the text of filled, enabled children whose control
 * is a FormInput.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginSignUpInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.network.transferobjects.LoginValue;
import com.obvarel.usa_shopping_global_shipping.network.transferobjects.SignUpValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SFormValue extends SValue implements Serializable {
    private int mode = 0;
    private DatasourceItem datasourceItem;
    private String parentAdvancedList = "";
    private List<SValue> values = new LinkedList<SValue>();

    /**
     * Transient, so Java serialization skips it; a deserialized form has this field null rather
     * than a fresh bundle, because field initializers do not run then.
     */
    private transient StateBundle stateBundle = new StateBundle();

    protected final void copyTo(SFormValue obj) {
        super.copyTo(obj);
        obj.mode = this.mode;
        // The copy gets an ArrayList of child clones that keep their own ids, so changing the
        // copy's children leaves the original alone. The datasource item is shared by reference.
        obj.values = new ArrayList<SValue>();
        for (SValue v : this.values) {
            obj.values.add(v.clone(v.getControlId()));
        }
        obj.datasourceItem = this.datasourceItem;
        obj.parentAdvancedList = this.parentAdvancedList;
    }

    public SFormValue() {
        this("");
    }

    public SFormValue(String controlId) {
        super(controlId);
    }

    public void addControlValue(SValue controlValue) {
        if (controlValue != null) {
            synchronized (this.values) {
                String newControlId = controlValue.getControlId();

                // Removing first means a replaced entry moves to the end of the top-level list,
                // even if the old entry sat inside a nested form.
                removeValueByControlId(newControlId);

                this.values.add(controlValue);
            }
        }
    }

    public void addControlValues(Collection<SValue> controlValues) {
        for (SValue controlValue : controlValues) {
            addControlValue(controlValue);
        }
    }

    public List<SValue> getValues() {
        return this.values;
    }

    public DatasourceItem getDatasourceItem() {
        return this.datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem value) {
        this.datasourceItem = value;
    }

    public SValue getValueByControlId(String controlId) {
        SValue result = null;

        // Locks on the list object. removeValueByControlId takes no lock of its own and is covered
        // only when called from addControlValue.
        synchronized (this.values) {
            for (SValue value : this.values) {
                // Depth-first: the first entry in list order that matches, directly or inside a
                // nested form, is returned; null means no match.
                if (controlId.equals(value.getControlId())) {
                    result = value;
                } else if (value instanceof SFormValue) {
                    result = ((SFormValue) value).getValueByControlId(controlId);
                }

                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    public SValue removeValueByControlId(String controlId) {
        SValue result = null;

        for (Iterator<SValue> i = this.values.iterator(); i.hasNext();) {
            SValue value = i.next();

            if (controlId.equals(value.getControlId())) {
                i.remove();
                result = value;
            } else if (value instanceof SFormValue) {
                // A nested hit is removed from the child form's list, not from this one.
                result = ((SFormValue) value).removeValueByControlId(controlId);
            }

            if (result != null) {
                break;
            }
        }

        return result;
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public LoginValue getLoginValue() {
        // Assumes the form's control is found in the config. Each input's login field chooses the
        // setter; if two inputs share a field, the later one overwrites the earlier.
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(this.getControlId());

        LoginValue lv = new LoginValue();

        for (List<SnappiiButton> l : control.getPages()) {
            for (SnappiiButton b : l) {
                if (b instanceof LoginSignUpInput) {
                    LoginSignUpInput input = (LoginSignUpInput) b;

                    if ("email".equals(input.getLoginField())) {
                        lv.setEmail(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("password".equals(input.getLoginField())) {
                        lv.setPassword(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                }
            }
        }
        return lv;
    }

    public SignUpValue getSignUpValue() {
        // Follows the same page walk as getLoginValue, mapping ten login-field names onto setters;
        // "name" fills the user name.
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(this.getControlId());

        SignUpValue lv = new SignUpValue();

        for (List<SnappiiButton> l : control.getPages()) {
            for (SnappiiButton b : l) {
                if (b instanceof LoginSignUpInput) {
                    LoginSignUpInput input = (LoginSignUpInput) b;

                    if ("email".equals(input.getLoginField())) {
                        lv.setEmail(this.getValueByControlId(b.getControlId()).getTextValue());
                    }

                    if ("password".equals(input.getLoginField())) {
                        lv.setPassword(this.getValueByControlId(b.getControlId()).getTextValue());
                    }

                    if ("company".equals(input.getLoginField())) {
                        lv.setCompany(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("companySize".equals(input.getLoginField())) {
                        lv.setCompanySize(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("custom".equals(input.getLoginField())) {
                        lv.setCustom(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("jobTitle".equals(input.getLoginField())) {
                        lv.setJobTitle(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("memberId".equals(input.getLoginField())) {
                        lv.setMemberId(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("phoneNumber".equals(input.getLoginField())) {
                        lv.setPhoneNumber(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("name".equals(input.getLoginField())) {
                        lv.setUserName(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                    if ("companyId".equals(input.getLoginField())) {
                        lv.setCompanyId(this.getValueByControlId(b.getControlId()).getTextValue());
                    }
                }
            }
        }
        return lv;
    }

    @Override
    public SFormValue clone(String newControlId) {
        // Builds a fresh form, deep-copies into it, then replaces only the top-level id.
        SFormValue res = new SFormValue();
        this.copyTo(res);
        res.setControlId(newControlId);
        return res;
    }

    @Override
    public String toString() {
        Config config = SnappiiApplication.getConfig();
        StringBuilder result = new StringBuilder();

        for (SValue value : this.getValues()) {
            // Skips empty, disabled and blank values, and values whose control is not a FormInput.
            if (!value.isEmpty() && value.isEnabled() && StringUtils.isNotBlank(value.getTextValue())) {
                SnappiiButton control = config.getControlById(value.getControlId());
                if (control instanceof FormInput) {
                    result.append(value.getTextValue());
                    result.append(", ");
                }
            }
        }

        // Trims the trailing separator: "John, NY, " becomes "John, NY". Any appended value is
        // non-blank, so the length is at least 3 whenever something was added, and an empty result
        // stays "".
        if (result.length() > 2) {
            result.delete(result.length() - 2, result.length());
        }

        return result.toString();
    }

    public StateBundle getStateBundle() {
        return stateBundle;
    }

    public void setStateBundle(StateBundle stateBundle) {
        this.stateBundle = stateBundle;
    }
}
