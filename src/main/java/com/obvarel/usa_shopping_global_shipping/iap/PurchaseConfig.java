/*
 * Mutable holder for purchase settings: monthly and yearly subscription ids, an ad-removal product
 * id, whether registration is enforced, and free-submission limits; each setter stores its value
 * as given, with no checks.
 */
package com.obvarel.usa_shopping_global_shipping.iap;

public class PurchaseConfig {
    private String monthlySubscription, yearlySubscription;
    private String adRemovalProductId;
    /**
     * Stays false until setEnforceRegistration is called.
     */
    private boolean enforceRegistration;
    /**
     * Boxed, so it stays null until set, which callers can tell apart from an explicit limit of 0.
     */
    private Integer maxFreeSubmissions;
    /**
     * Kept as the raw string; nothing in this class parses or validates it.
     */
    private String freeSubmissionRate;

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public Integer getMaxFreeSubmissions() {
        return maxFreeSubmissions;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public String getFreeSubmissionRate() {
        return freeSubmissionRate;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setAdRemovalProductId(String value) {
        this.adRemovalProductId = value;
    }

    public String getAdRemovalProductId() {
        return adRemovalProductId;
    }

    public String getMonthlySubscription() {
        return monthlySubscription;
    }

    public void setMonthlySubscription(String monthlySubscription) {
        this.monthlySubscription = monthlySubscription;
    }

    public String getYearlySubscription() {
        return yearlySubscription;
    }

    public void setYearlySubscription(String yearlySubscription) {
        this.yearlySubscription = yearlySubscription;
    }
}
