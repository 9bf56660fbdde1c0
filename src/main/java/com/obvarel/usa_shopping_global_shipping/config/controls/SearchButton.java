/*
 * Search control settings with its own controlId field that shadows the base one: the overridden
 * accessors, and the constructor's setControlId call through them, all use the subclass field.
 * Display flags are kept as "Yes"/"No" strings and the search type defaults to "business".
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class SearchButton extends SnappiiButton {
    /**
     * Read when each instance is created to seed searchType, so reassigning it later affects only
     * instances created afterwards.
     */
    public static String BUSINESS_SEARCH_TYPE = "business";

    private String controlId              = "";
    private String initNavigationBarTitle = "";
    private String searchType             = SearchButton.BUSINESS_SEARCH_TYPE;
    private String showOnlineSwitch       = "No";
    private String showSearchBar          = "Yes";
    private String findDestinationText    = "";
    private String forceResultMatch       = "";
    private String searchRestrictionText  = "";
    private String websiteUrl             = "";
    private SearchResult[] searchResults  = null;

    public SearchButton(String controlId) {
        setControlId(controlId);
    }

    /**
     * Writes only this class's field. setControlIdFromJson writes the base field instead, which
     * the getter below never reads, and the SnappiiButton copy constructor copies the base field,
     * which stays null here.
     */
    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Unlike the base getter, returns null rather than an empty string when null was set.
     */
    @Override
    public String getControlId() {
        return controlId;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getSearchType(){
        return this.searchType;
    }

    public void setShowOnlineSwitch(String showOnlineSwitch) {
        this.showOnlineSwitch = showOnlineSwitch;
    }

    public String getShowOnlineSwitch(){
        return this.showOnlineSwitch;
    }

    public void setShowSearchBar(String showSearchBar) {
        this.showSearchBar = showSearchBar;
    }

    public String getShowSearchBar(){return this.showSearchBar;}

    public void setFindDestinationText(String findDestinationText){
        this.findDestinationText = findDestinationText;
    }

    public void setForceResultMatch(String forceResultMatch){
        this.forceResultMatch = forceResultMatch;
    }

    public String getForceResultMatch(){
        return this.forceResultMatch;
    }

    public void setSearchRestrictionText(String searchRestrictionText){
        this.searchRestrictionText = searchRestrictionText;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getWebsiteUrl(){
        return this.websiteUrl;
    }
}
