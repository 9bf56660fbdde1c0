/*
 * Keeps the string constants for user, registration and member types, plus the list of user types
 * one setting accepts. Instances come from a JSON array via GetSettingsFromJson and are queried
 * with isTypeAllowed.
 */
package com.obvarel.usa_shopping_global_shipping.config;

import com.google.gson.JsonArray;

public class UserTypeSettings
{
            public static String USER_TYPE_ANONYMOUS = "anonymous";
            public static String USER_TYPE_LOGGEDINUSER = "loggedInUser";
            public static String USER_TYPE_APPREVIEWER = "appReviewer";

    public static String REGISTRATION_TYPE_GENERAL = "general";
    public static String REGISTRATION_TYPE_MEMBER = "member";

    public static String MEMBER_TYPE_OWNER_ASSIGNED = "ownerAssigned";
    public static String MEMBER_TYPE_AUTO_ASSIGNED = "autoAssigned";
    public static String ANONYMOUS_MEMBER_ID = "-1";

    /**
     * Stays null with the no-argument constructor; isTypeAllowed iterates this array, so it needs
     * the array constructor first.
     */
    private String [] allowedUserTypes = null;


    public UserTypeSettings ()
    {
    }

    public UserTypeSettings (String [] allowedUserTypes)
    {
        this.allowedUserTypes = allowedUserTypes;
    }

    /**
     * Case-insensitive match against each allowed type, stopping at the first hit. Example:
     * allowed ["loggedInUser"] accepts "LOGGEDINUSER"; an empty array allows nothing.
     */
    public  boolean isTypeAllowed (String userType)
    {
        boolean result = false;

        for (String allowedUserType:allowedUserTypes)
        {
            if(allowedUserType.equalsIgnoreCase(userType))
            {
                result = true;
                break;
            }
        }

        return  result;
    }

    /**
     * Copies each array element, in order, as a string; an empty array yields settings that allow
     * no type.
     */
    public static UserTypeSettings GetSettingsFromJson (JsonArray obj)
    {
        String [] allowedUserTypes = new String[obj.size()];

        for (int i = 0; i < obj.size(); i++)
        {
            allowedUserTypes[i] = obj.get(i).getAsString();
        }

        return new  UserTypeSettings(allowedUserTypes);
    }
}
