/*
 * Table form input that keeps its own cell controls, cell height, data source id and clear and
 * reset button flags, and spreads the auto-fill setting to its child inputs.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import java.util.List;

public class TableInput extends FormInput {

    private List<SnappiiButton> cellControls;
    /**
     * Null until setCellHeight is called.
     */
    private Integer cellHeight;
    /**
     * Starts at -1 until setDataSourceId is called.
     */
    private int dataSourceId  = -1;
    private boolean showClearButton;
    private boolean showResetButton;

    public TableInput(SnappiiButton button){
        super(button);
    }

    public int getDataSourceId(){
        return this.dataSourceId;
    }

    public void setDataSourceId(final int dataSourceId){
        this.dataSourceId = dataSourceId;
    }

    public void setCellHeight(Integer cellHeight){
        this.cellHeight = cellHeight;
    }

    public Integer getCellHeight(){
        return this.cellHeight;
    }

    public void setCellControls(List<SnappiiButton> cellControls){
        this.cellControls = cellControls;
    }

    public List<SnappiiButton> getCellControls(){
        return this.cellControls;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    /**
     * Applies the value to itself, then to each child in getControls that is a FormInput; a child
     * TableInput repeats this for its own children, so the setting reaches nested tables.
     * cellControls are not visited, and a null controls list leaves only this input changed.
     */
    @Override
    public void setEnableAutoFill(final boolean enableAutoFill) {
        super.setEnableAutoFill(enableAutoFill);
        if (this.getControls() != null){
            for (SnappiiButton button : this.getControls()){
                if (button instanceof FormInput){
                    ((FormInput) button).setEnableAutoFill(enableAutoFill);
                }
            }
        }
    }
}
