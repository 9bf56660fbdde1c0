/*
 * Settings for a community control created with an explicit control id, holding the title and
 * message that explain the community and a flag that disables adding discussions. Texts default to
 * empty strings and the flag to false, so an unconfigured control allows discussions.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class CommunityControl extends SnappiiButton {
    private String explainCommunityMessage = "";
    private String explainCommunityTitle = "";
    private boolean disableAddDiscussions = false;

    /**
     * Uses the no-argument parent constructor and then assigns the given id instead of copying
     * another button.
     */
    public CommunityControl(String uniqueControlID) {
        super();
        setControlId(uniqueControlID);
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public void setExplainCommunityMessage(String explainCommunityMessage) {
        this.explainCommunityMessage = explainCommunityMessage;
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }

    public void setExplainCommunityTitle(String explainCommunityTitle) {
        this.explainCommunityTitle = explainCommunityTitle;
    }

    public void setDisableAddDiscussions(boolean disableAddDiscussions) {
        this.disableAddDiscussions = disableAddDiscussions;
    }

    public boolean getDisableAddDiscussions() {
        return disableAddDiscussions;
    }
}
