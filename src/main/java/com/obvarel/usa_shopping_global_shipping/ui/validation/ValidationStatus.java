/*
 * Lists the outcomes a validator can report; getMessage turns each one into user-facing text.
 */
package com.obvarel.usa_shopping_global_shipping.ui.validation;

import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public enum ValidationStatus {
    OK,
    IS_EMPTY,
    ALL_FIELDS_ARE_EMPTY,
    NOT_VALID_EMAIL;

    /**
     * Each failure status passes Utils.getLocalString a key and a second text argument; OK yields
     * an empty string without any lookup.
     */
    public String getMessage() {
        //@formatter:off
        return   this == IS_EMPTY
                 ? Utils.getLocalString("someRequiredFieldsAreEmpty","someRequiredFieldsAreEmpty")
                 : this == NOT_VALID_EMAIL
                         ? Utils.getLocalString("validEmailAddressMessage", "Please enter a valid email address")
                         :this == ALL_FIELDS_ARE_EMPTY?
                                Utils.getLocalString("tableInputFieldMessage", "Please fill out at least one field"):
                                "";
        
        //@formatter:on
    }
}
