package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Config;

/**
 * Read-only field whose value is its formula over other fields. The value type comes from the
 * control type: NumberCalculatedField gives NUMBER, DatetimeCalculatedField the DATE, TIME or
 * DATETIME of its "format" (DATETIME without one), any other type TEXT.
 */
public class CalculatedField extends SnappiiButton implements HasFieldId {

    /**
     * Horizontal alignment of the value, from "textAlignment" ("left", "center", "right").
     */
    public enum Alignment {
        LEFT,
        CENTER,
        RIGHT
    }

    private DataType typeCalculatedField;
    private String fieldId = "";
    private String formula = "";
    private Alignment alignment = Alignment.LEFT;
    private boolean showFrame = true;
    private String placeHolder = "";
    private double fontSize;
    private AppColor fontColor;
    private boolean visible = true;

    /**
     * Keys: "formula", "name" (how other formulas refer to the field), "fieldId", "textAlignment",
     * "showFrame" and "isVisible" (1 or 0, both 1 when absent), "placeHolder", "fontSize" (scaled
     * like a label's; 0 when absent, which the view reads as its default size), "color" (font
     * colour, null when absent).
     */
    public CalculatedField(SnappiiButton buttonCopy, JsonObject jsonObject, Config config) {
        super(buttonCopy);

        String type = jsonObject.get("controlType").getAsString();
        if ("NumberCalculatedField".equals(type)) {
            typeCalculatedField = DataType.NUMBER;
        } else if ("DatetimeCalculatedField".equals(type)) {
            JsonElement format = jsonObject.get("format");
            typeCalculatedField = format != null ? DataType.resolveType(format.getAsString()) : DataType.DATETIME;
        } else {
            typeCalculatedField = DataType.TEXT;
        }

        JsonElement formula = jsonObject.get("formula");
        if (formula != null) {
            this.formula = formula.getAsString();
        }
        JsonElement name = jsonObject.get("name");
        if (name != null) {
            setName(name.getAsString());
        }
        JsonElement fieldId = jsonObject.get("fieldId");
        if (fieldId != null) {
            this.fieldId = fieldId.getAsString().replace("<", "").replace(">", "");
        }
        JsonElement textAlignment = jsonObject.get("textAlignment");
        if (textAlignment != null) {
            if ("center".equals(textAlignment.getAsString())) {
                alignment = Alignment.CENTER;
            } else if ("right".equals(textAlignment.getAsString())) {
                alignment = Alignment.RIGHT;
            }
        }
        JsonElement showFrame = jsonObject.get("showFrame");
        if (showFrame != null) {
            this.showFrame = showFrame.getAsInt() == 1;
        }
        JsonElement isVisible = jsonObject.get("isVisible");
        if (isVisible != null) {
            this.visible = isVisible.getAsInt() == 1;
        }
        JsonElement placeHolder = jsonObject.get("placeHolder");
        if (placeHolder != null) {
            this.placeHolder = placeHolder.getAsString();
        }
        JsonElement fontSize = jsonObject.get("fontSize");
        if (fontSize != null) {
            this.fontSize = fontSize.getAsDouble() * config.getScaleY();
        }
        JsonElement color = jsonObject.get("color");
        if (color != null) {
            this.fontColor = config.jsonToAppColor(color.getAsJsonObject());
        }
    }

    public DataType getFieldType() {
        return typeCalculatedField;
    }

    public void setTypeCalculatedField(DataType typeCalculatedField) {
        this.typeCalculatedField = typeCalculatedField;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFiedlId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFormula() {
        return formula;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public boolean isShowFrame() {
        return showFrame;
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public double getFontSize() {
        return fontSize;
    }

    public AppColor getFontColor() {
        return fontColor;
    }

    public boolean isVisible() {
        return visible;
    }
}
