/*
 * Carries per-control data between screens: a control id fixed at construction, a fresh Bundle for
 * extras, and an optional activity result code, Intent and action id, each null until set.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Intent;
import android.os.Bundle;

public class SBundle {
    /**
     * Boxed, so an unset result code stays null rather than 0.
     */
    private Integer resultCode;
    private Intent data;
    private Bundle bundle;
    private String controlId;
    private Integer actionId;

    public SBundle(String controlId) {
        this.controlId = controlId;
        this.bundle = new Bundle();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public String getControlId() {
        return controlId;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }
}
