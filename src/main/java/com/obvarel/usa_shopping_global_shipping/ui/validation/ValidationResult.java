package com.obvarel.usa_shopping_global_shipping.ui.validation;

/**
 * Outcome of a validation: the status (OK until a check fails), and the page and name of the field
 * that failed.
 */
public class ValidationResult {

    private ValidationStatus status = ValidationStatus.OK;

    private int page;

    private String fieldName;

    public ValidationResult() {
    }

    public ValidationResult(ValidationStatus status) {
        this.status = status;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public void setStatus(ValidationStatus status) {
        this.status = status;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
