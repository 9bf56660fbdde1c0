/*
 * Base configuration object for controls: it holds layout frame, texts, ids, fonts, allowed user
 * types, control type, ad settings, viewing and enabling formulas and an optional list of child
 * controls. Children reach callers as one page from getPages or, when set through setControl, as a
 * single wrapped control from getWrappedControl. Choosing FULL_SCREEN as the control type also
 * replaces the frame.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonElement;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all controls
 */
public class SnappiiButton{

    /**
     * Where the control is presented; new controls default to BUTTON.
     */
    public enum ControlView {
        TAB,
        BUTTON,
        DETAIL_VIEW
    }

    /**
     * Null until setFrame or setControlType with FULL_SCREEN assigns it.
     */
    private SnappiiFrame frame;
    private String title = "";
    private String label = "";
    private String imageUrl = "";
    private ControlView controlView = ControlView.BUTTON;
    /**
     * Set to true only by setControl; nothing in this class clears it.
     */
    private boolean isControlContainer = false;
    private boolean isAutoMoveIfHidden = false;

    /**
     * Child controls; null until setControls or setControl, and getPages returns no page while
     * null.
     */
    private List<SnappiiButton> controls;

    private boolean roundCorners   ;
    private String controlId;
    private String tableInputId;
    private String customFontName;
    private String customFontStyle;

    private String    name;
    private UserTypeSettings  allowedUserTypes;

    private ControlType controlType;
    private String controlTypeConfig;

    private AdSettings adSettings;

    private Formula viewingFormula;
    private Formula enablingFormula;

    private String linkedControlId;
    private boolean isSharingEnabled;

    public SnappiiButton(){}

    /**
     * Shallow copy: frame, formulas, user types and ad settings are the same objects as in the
     * source, so changing one through either button affects both. controls, isControlContainer,
     * isAutoMoveIfHidden and isSharingEnabled are not copied and keep their defaults of null and
     * false. A null source throws.
     */
    public SnappiiButton(SnappiiButton snappiiButton){
        this.frame          = snappiiButton.frame;
        this.title          = snappiiButton.title;
        this.label          = snappiiButton.label;
        this.imageUrl       = snappiiButton.imageUrl;
        this.roundCorners   = snappiiButton.roundCorners;
        this.controlId      = snappiiButton.controlId;
        this.tableInputId    = snappiiButton.tableInputId;
        this.customFontName = snappiiButton.customFontName;
        this.customFontStyle = snappiiButton.customFontStyle;
        this.name           = snappiiButton.name;
        this.allowedUserTypes = snappiiButton.allowedUserTypes;
        this.controlType    = snappiiButton.controlType;
        this.controlTypeConfig = snappiiButton.controlTypeConfig;
        this.adSettings = snappiiButton.adSettings;
        this.controlView     = snappiiButton.controlView;
        this.viewingFormula = snappiiButton.viewingFormula;
        this.enablingFormula = snappiiButton.enablingFormula;
        this.linkedControlId = snappiiButton.linkedControlId;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public SnappiiFrame getFrame(){
        return frame;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle(){
       return this.title;
    }

    public boolean isRoundCorners(){
        return this.roundCorners;
    }

    public void setRoundCorners(boolean roundCorners){
        this.roundCorners = roundCorners;
    }

    /**
     * Maps a null id to an empty string, so this implementation never returns null.
     */
    public String getControlId() {
        if (controlId != null)
            return controlId;
        else
            return "";
    }

    public void setControlId(final String controlId){
        this.controlId = controlId;
    }

    /**
     * A null element, or one whose text is blank such as "  ", gets a fresh id from Utils.Guid();
     * otherwise its text is used as is. A JsonNull element is not Java null, so getAsString throws
     * for it.
     */
    public void setControlIdFromJson(final JsonElement element){
        if (element == null ||
                StringUtils.isBlank(element.getAsString())){
            this.controlId = Utils.Guid();
        } else {
            this.controlId = element.getAsString();
        }
    }

    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    public String getCustomFontName(){
        return this.customFontName;
    }

    public String getCustomFontStyle() {
        return customFontStyle;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes;
    }

    public void setAllowedUserTypes(final UserTypeSettings allowedUserTypes) {
        this.allowedUserTypes = allowedUserTypes;
    }

    public ControlType getControlType() {
        return controlType;
    }

    /**
     * Choosing FULL_SCREEN replaces any frame with a new one of size -1 by -1 at top and left 0,
     * so a frame set before this call is lost while one set after it wins. A null type leaves the
     * frame as it is.
     */
    public void setControlType(final ControlType controlType) {
        this.controlType = controlType;
        if (ControlType.FULL_SCREEN.equals(controlType)) {
            SnappiiFrame frame = new SnappiiFrame(-1d, -1d);
            frame.setTop(0d);
            frame.setLeft(0d);
            setFrame(frame);
        }
    }

    /**
     * Returns the stored list itself, possibly null.
     */
    public List<SnappiiButton> getControls() {
        return controls;
    }

    /**
     * Does not change isControlContainer, so replacing the children of a container leaves it
     * flagged.
     */
    public void setControls(List<SnappiiButton> controls) {
        this.controls = controls;
    }

    /**
     * Wraps one child in a new single-element list and flags this button as a container, which
     * getWrappedControl requires.
     */
    public void setControl(SnappiiButton control) {
        List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
        controls.add(control);
        this.controls = controls;
        isControlContainer = true;
    }

    /**
     * Returns no page when controls is null, otherwise one page that is the controls list itself,
     * so edits to that page change this button's children.
     */
    public List<List<SnappiiButton>> getPages() {
        List<List<SnappiiButton>> pages = new ArrayList<List<SnappiiButton>>();
        if (controls != null){
            pages.add(controls);
        }
        return pages;
    }

    /**
     * Ignores mode and gives the same result as getPages().
     */
    public List<List<SnappiiButton>> getPages(final int mode){
        return getPages();
    }

    @Override
    public String toString() {
        // With no type set and name "Send", a SubmitButton prints SubmitButton: controlType=null,
        // name='Send'.
        return this.getClass().getSimpleName() + ": controlType=" + controlType + ", name='" + name + '\'';
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    public void setControlTypeConfig(String controlTypeConfig) {
        this.controlTypeConfig = controlTypeConfig;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public ControlView getControlView() {
        return controlView;
    }

    public void setControlView(final ControlView controlView) {
        this.controlView = controlView;
    }

    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    public void setEnablingFormula(final Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

    public Formula getViewingFormula() {
        return viewingFormula;
    }

    public void setViewingFormula(final Formula viewingFormula) {
        this.viewingFormula = viewingFormula;
    }

    public String getTableInputId() {
        return tableInputId;
    }

    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        isSharingEnabled = sharingEnabled;
    }

    public boolean isSharingEnabled() {
        return isSharingEnabled;
    }

    public boolean isAutoMoveIfHidden() {
        return isAutoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean autoMoveIfHidden) {
        isAutoMoveIfHidden = autoMoveIfHidden;
    }

    /***
     *
     * @return true if current control works like container
     */
    public boolean isControlContainer() {
        return isControlContainer;
    }

    /**
     *
     * @return Return child only if real container
     */
    public SnappiiButton getWrappedControl(){
        // Returns the child only when setControl marked this button a container and exactly one
        // child remains; after setControls with two children, or with none, it returns null.
        SnappiiButton control = null;
        if (isControlContainer && controls != null && controls.size() == 1){
            control = controls.get(0);
        }
        return control;
    }

    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }

}
