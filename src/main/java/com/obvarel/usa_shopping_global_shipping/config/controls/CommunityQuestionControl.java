/*
 * A SnappiiButton with no extra state, built from the no-argument parent constructor and then
 * given the supplied control id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class CommunityQuestionControl extends SnappiiButton {

    public CommunityQuestionControl(String uniqueControlID) {
        super();
        setControlId(uniqueControlID);
    }

}
