/*
 * Holds the contact details and matching field ids for a button that adds a contact, built on top
 * of a base SnappiiButton. Every detail and field id starts as an empty string.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class AddToContactsButton extends SnappiiButton {

    /**
     * Defaults are empty rather than null, so these getters return "" for a detail that was never
     * filled.
     */
    private String name = "";
    private String address = "";
    private String phone = "";
    private String email = "";
    private String company = "";
    private String homePage = "";

    /**
     * Each field id pairs with the literal detail of the same name above. These also start empty,
     * but their setters store whatever they are given, including null.
     */
    private String nameFieldId = "";
    private String addressFieldId = "";
    private String phoneFieldId = "";
    private String emailFieldId = "";
    private String companyFieldId = "";
    private String homePageFieldId = "";

    /**
     * Delegates to the SnappiiButton constructor that takes a base control; every contact field
     * here keeps its empty default.
     */
    public AddToContactsButton(SnappiiButton baseControl) {
        super(baseControl);
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }

    public String getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(String addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }

    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getCompanyFieldId() {
        return companyFieldId;
    }

    public void setCompanyFieldId(String companyFieldId) {
        this.companyFieldId = companyFieldId;
    }

    public void setHomePageFieldId(String homePageFieldId) {
        this.homePageFieldId = homePageFieldId;
    }
}
