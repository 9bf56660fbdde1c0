/*
 * Form input settings for a code control: the ids of the data fields for the code's data and its
 * image, a parameter image name, its own name, and whether the code is a QR code.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class CodeInput extends FormInput {
    private static final String TAG = CodeInput.class.getSimpleName();
    private String codeDataFieldId;
    private String codeImageFieldId;
    private String parameterImageName = "";
    /**
     * getName and setName are overridden to use this field, so getName returns an empty string on
     * this instance until setName is called.
     */
    private String name = "";

    private boolean isQRCode;


    public CodeInput(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }

    public String getParameterImageName() {
        return parameterImageName;
    }

    public void setParameterImageName(String parameterImageName) {
        this.parameterImageName = parameterImageName;
    }

    public String getCodeDataFieldId() {
        return codeDataFieldId;
    }

    public void setCodeDataFieldId(String codeDataFieldId) {
        this.codeDataFieldId = codeDataFieldId;
    }

    public String getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public void setCodeImageFieldId(String codeImageFieldId) {
        this.codeImageFieldId = codeImageFieldId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isQRCode() {
        return isQRCode;
    }

    public void setQRCode(boolean QRCode) {
        isQRCode = QRCode;
    }
}
