/*
 * Holds three boolean flags for a QR scanner control, each false until its setter is called; the
 * constructor stores the given id through setControlId.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class QRScannerButton extends SnappiiButton {

    private static final String TAG = QRScannerButton.class.getName();

    private boolean showScanButton;
    private boolean loadQRCodeList;
    private boolean notShowActions;

    public QRScannerButton(final String controlId){
        setControlId(controlId);
    }

    public void setShowScanButton(boolean showScanButton) {
        this.showScanButton = showScanButton;
    }

    public boolean getShowScanButton(){
        return this.showScanButton;
    }

    /**
     * Stores into loadQRCodeList, and the value is read back through getLoadQRCodeLeft, not
     * through a getter named after the field.
     */
    public void setLoadQRCodeList(boolean loadQRCodeLeft){
        this.loadQRCodeList = loadQRCodeLeft;
    }

    public boolean getLoadQRCodeLeft(){
        return this.loadQRCodeList;
    }

    public void setNotShowActions(final boolean notShowActions){
        this.notShowActions = notShowActions;
    }

    public boolean getNotShowActions(){
        return this.notShowActions;
    }

}
