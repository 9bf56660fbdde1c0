/*
 * Button view for a PDF control whose icon shows whether the PDF is already stored on the device.
 * createView builds a text or image variant from the control's type and applies its frame, ID and
 * full-size layout. refresh checks the cached file through isLoaded and points the value's path at
 * the loaded or not-loaded image before handing the value back to setValue.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.FileManager;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.PDFButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SPDFButtonView extends SCustomButtonView<SPdfButtonValue> implements Refreshable {

    public SPDFButtonView(Context context, ButtonType buttonType){
        super(context,buttonType);
    }

    public SPDFButtonView(Context context, ButtonType buttonType, ButtonTheme buttonTheme){
        super(context,buttonType,buttonTheme);
    }

    public boolean isLoaded () {
        FileManager fileManager = new FileManager(SnappiiApplication.getContext());

        // Looks for the file FileManager derives from the PDF URL with a .pdf suffix; a value must
        // already be set, or getValue() is null and this throws.
        File pdf = fileManager.getFile(getValue().getPdfUrl(), ".pdf");
        if (pdf.exists()){
           return true;
        } else {
            return false;
        }
    }

    @Override
    public void setValue(SPdfButtonValue value) {
        super.setValue(value);
    }

    public static SPDFButtonView createView(Context context, SnappiiButton pdfButton){
        SPDFButtonView button;

        PDFButton pdf = (PDFButton)pdfButton;

        ControlType type = pdf.getControlType();

        // Only text and image buttons are accepted; text buttons get a theme from the control,
        // image buttons do not, and any other type throws IllegalArgumentException.
        switch (type) {
            case BUTTON_TEXT:
                button = new SPDFButtonView(context, ButtonType.TEXT_BUTTON, ButtonTheme.getButtonThemeForControl(pdf));
                break;
            case BUTTON_IMAGE:
                button = new SPDFButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + pdf.getControlType().toString());
        }

        button.setFrame(pdf.getFrame());
        button.setControlId(pdf.getControlId());

        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return button;
    }

    @Override
    public void refresh() {
        // The loaded image is chosen only when its URL is non-blank and the PDF file exists;
        // otherwise the not-loaded image is used.
        if(StringUtils.isNotBlank(getValue().getLoadedImageUrl()) && isLoaded()){
            getValue().setPath(getValue().getLoadedImageUrl());
        } else {
            getValue().setPath(getValue().getNotLoadedImageUrl());
        }
        // Passes the same value again so the inherited setValue applies the changed path.
        setValue(getValue());
    }
}
