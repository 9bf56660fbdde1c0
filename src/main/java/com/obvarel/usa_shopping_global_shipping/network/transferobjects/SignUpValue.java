/*
 * Plain holder that adds profile and company fields to the email and password inherited from
 * LoginValue, so one object can carry a whole sign-up form.
 */
package com.obvarel.usa_shopping_global_shipping.network.transferobjects;

/**
 * Values read from the inputs of a sign-up form. Fields whose input the form lacks stay null.
 */
public class SignUpValue extends LoginValue {
	/**
	 * Every field, company size included, is held as text; no setter checks, trims or converts its
	 * argument, so an empty string or null is stored exactly as given.
	 */
	private String userName;
	private String companyId;
	private String company;
	private String companySize;
	private String phoneNumber;
	private String jobTitle;
	private String memberId;
	private String custom;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanySize() {
		return companySize;
	}

	public void setCompanySize(String companySize) {
		this.companySize = companySize;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}
}
