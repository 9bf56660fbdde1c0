/*
 * Holds the signed-in user's profile and fills "<user...>" placeholder tags in text with that
 * profile and the device's current position. parseFromString builds an instance from a server JSON
 * reply, either recording an error code and message or copying the user's fields. replaceUserTags
 * reads the profile fields, then hands the partly replaced text to replaceUserLocation. That
 * method takes position and address from the application singleton, falling back to the GPS
 * provider's last fix and an address lookup by coordinates. When formula output is requested, each
 * inserted value is wrapped as STRING{"..."} so it reads as a string literal.
 */
package com.obvarel.usa_shopping_global_shipping.config;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserLoginInfo {

    /**
     * Set only by the error branch of parseFromString; a successful parse leaves both null.
     */
    private String errorCode;
    private String errorMessage;
    /**
     * Stays -1 until a parsed user reply sets it, as the empty-string defaults below stay empty,
     * so a fresh instance stands for an unknown user.
     */
    private Integer id = -1;
    private String email = "";
    private String name = "";
    private String latitude = "";
    private String longitude = "";
    private String locationName = "";
    private String memberId = "";
    private String companyId = "";
    private String company="";
    /**
     * New instances start as anonymous; replaceUserTags builds a fresh instance when handed null,
     * so tags then expand to empty profile values and "anonymous".
     */
    private String userType = UserTypeSettings.USER_TYPE_ANONYMOUS;
    private boolean externalSystemUser = false;

    private static final String TAG = UserLoginInfo.class.getSimpleName();

    /**
     * Placeholder tags for user data; the replacement methods below match these strings literally,
     * including the angle brackets.
     */
    public final static String[] USER_VALUES = {"<user.userName>",
            "<user.emailAddress>",
            "<user.memberId>",
            "<user.userType>",
            "<user.location>",
            "<user.company>",
            "<user.companyId>",
            "<user.location.latitude>",
            "<user.location.longitude>",
            "<user.location.textAddress>",
            "<user.location.textAddress.city>",
            "<user.location.textAddress.country>",
            "<user.location.textAddress.region>",
            "<user.location.textAddress.zip>"
            };

    public boolean isExternalSystemUser() {
        return externalSystemUser;
    }

    public void setExternalSystemUser(boolean externalSystemUser) {
        this.externalSystemUser = externalSystemUser;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Precondition: json must parse to an object. With an "error" object, its "code" and "message"
     * are copied and every profile field keeps its default. Otherwise "user" with "id", "email",
     * "name" and a "location" holding "latitude" and "longitude" must be present, because get
     * returns null for a missing key and the chained call then throws. userType, memberId,
     * company, companyId and locationName are optional and keep their defaults when absent.
     */
    public static UserLoginInfo parseFromString(String json) {
        UserLoginInfo resultInfo = new UserLoginInfo();

        JsonParser jsonParser = new JsonParser();
        JsonObject responseJson = jsonParser.parse(json).getAsJsonObject();

        if (responseJson.has("error")) {
            JsonObject errorJson = responseJson.get("error").getAsJsonObject();
            resultInfo.setErrorCode(errorJson.get("code").getAsString());
            resultInfo.setErrorMessage(errorJson.get("message").getAsString());
        } else {
            JsonObject userJson = responseJson.get("user").getAsJsonObject();
            resultInfo.setId(userJson.get("id").getAsInt());
            resultInfo.setEmail(userJson.get("email").getAsString());
            resultInfo.setName(userJson.get("name").getAsString());

            if (userJson.has("userType"))
                resultInfo.setUserType(userJson.get("userType").getAsString());

            if (userJson.has("memberId"))
                resultInfo.setMemberId(userJson.get("memberId").getAsString());

            if (userJson.has("company")) {
                resultInfo.setCompany(userJson.get("company").getAsString());
            }

            if (userJson.has("companyId")) {
                resultInfo.setCompanyId(userJson.get("companyId").getAsString());
            }

            // Coordinates are kept as text via getAsString, so a numeric JSON value such as 40.7
            // is stored as "40.7".
            JsonObject locationJson = userJson.get("location").getAsJsonObject();
            resultInfo.setLatitude(locationJson.get("latitude").getAsString());
            resultInfo.setLongitude(locationJson.get("longitude").getAsString());

            if (locationJson.has("locationName")) {
                resultInfo.setLocationName(locationJson.get("locationName").getAsString());
            }
        }
        return resultInfo;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     * Same as the three-argument form with plain values rather than formula literals.
     */
    public static String replaceUserTags(String rawString, UserLoginInfo userInfo) {
        return replaceUserTags(rawString, userInfo, false);
    }

    /**
     * Returns rawString unchanged when it holds no "<user" text, which skips all profile and
     * location work. Replacement is literal and tag by tag, so "<user.company>" never matches
     * inside "<user.companyId>" because the closing bracket is part of the tag. Example: name
     * "Ann" turns "Hi <user.userName>" into "Hi Ann", or into 'Hi STRING{"Ann"}' when
     * forFormulaCalculation is true.
     */
    public static String replaceUserTags(String rawString, UserLoginInfo userInfo, boolean forFormulaCalculation) {
        if (rawString.indexOf("<user") >= 0) {
            // A null user is swapped for a default instance so the getters below return defaults
            // instead of failing.
            if (userInfo == null) {
                userInfo = new UserLoginInfo();
            }
            String userName = userInfo.getName();
            String userEmail = userInfo.getEmail();

            // anonymous members get an empty member id
            String memberIdValue;
            if (UserTypeSettings.ANONYMOUS_MEMBER_ID.equals(userInfo.getMemberId()))
                memberIdValue = "";
            else
                memberIdValue = userInfo.getMemberId();

            String userType = userInfo.getUserType();
            String userCompany = userInfo.getCompany();
            String userCompanyId = userInfo.getCompanyId();

            if (forFormulaCalculation) {
                String formatForFormulas = "STRING{\"%s\"}";
                userName = String.format(formatForFormulas, userName);
                userEmail = String.format(formatForFormulas, userEmail);
                memberIdValue = String.format(formatForFormulas, memberIdValue);
                userType = String.format(formatForFormulas, userType);
                userCompany = String.format(formatForFormulas, userCompany);
                userCompanyId = String.format(formatForFormulas, userCompanyId);
            }


            String result = rawString.replace("<user.userName>", userName)
                    .replace("<user.emailAddress>", userEmail)
                    .replace("<user.memberId>", memberIdValue)
                    .replace("<user.userType>",userType)
                    .replace("<user.company>",userCompany)
                    .replace("<user.companyId>",userCompanyId);

            // Location tags are replaced after the profile tags, on the text produced so far, with
            // the same formula setting.
            result = replaceUserLocation(result, forFormulaCalculation);
            rawString = result;
        }
        return rawString;
    }

    /**
     * Leaves the text untouched unless it contains "<user.location". If neither the application
     * nor the GPS provider yields a position, every location tag stays in the text as written.
     */
    private static String replaceUserLocation(String inputString, boolean forFormulas) {
        String result = inputString;
        if (StringUtils.contains(inputString, "<user.location")) {
            Location currentLoc = SnappiiApplication.getInstance().getLocation();
            Address currentAddress = SnappiiApplication.getInstance().getAddress();
            String fullAdress = "";
            String streetAddress = "";
            String city = "";
            String region = "";
            String country = "";
            String zip = "";
            // Falls back to the GPS provider's last known fix when the application holds no
            // location; this can still be null.
            if (currentLoc == null) {
                LocationManager locman = (LocationManager) SnappiiApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
                currentLoc = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (currentLoc != null) {
                // The address lookup runs only when a text-address tag is present; otherwise all
                // address values stay empty strings.
                if (StringUtils.contains(result, "<user.location.textAddress")) {
                    if (currentAddress == null) {
                        currentAddress = LocationUtils.getAddressByLocation(currentLoc.getLatitude(), currentLoc.getLongitude());
                    }
                    if (currentAddress != null) {
                        fullAdress = Utils.checkStringForNull(LocationUtils.addressToString(currentAddress));
                        // The street value is thoroughfare and subThoroughfare joined by ", ".
                        streetAddress = Utils.checkStringForNull(currentAddress.getThoroughfare() + ", " + currentAddress.getSubThoroughfare());
                        city = Utils.checkStringForNull(currentAddress.getLocality());
                        region = Utils.checkStringForNull(currentAddress.getAdminArea());
                        country = Utils.checkStringForNull(currentAddress.getCountryName());
                        zip = Utils.checkStringForNull(currentAddress.getPostalCode());
                    }
                    else {
                        fullAdress = "N/A";
                        streetAddress = "N/A";
                        city = "N/A";
                        region = "N/A";
                        country = "N/A";
                        zip = "N/A";
                    }
                }

                // Any comma becomes a dot so coordinates use a dot decimal separator. Example:
                // latitude 40.7 and longitude -74.0 turn "<user.location>" into "40.7, -74.0".
                String lat = String.valueOf(currentLoc.getLatitude()).replace(",", ".");
                String lon = String.valueOf(currentLoc.getLongitude()).replace(",", ".");

                String userLocation = String.format("%s, %s", lat, lon);
                String formatForFormulas = "STRING{\"%s\"}";

                if (forFormulas) {
                    lat = String.format(formatForFormulas,lat);
                    lon = String.format(formatForFormulas,lon);
                    userLocation = String.format(formatForFormulas,userLocation);
                    fullAdress =  String.format(formatForFormulas,fullAdress);
                    streetAddress = String.format(formatForFormulas,streetAddress);
                    city = String.format(formatForFormulas,city);
                    region = String.format(formatForFormulas,region);
                    country = String.format(formatForFormulas,country);
                    zip = String.format(formatForFormulas,zip);
                }
                // Because matching is literal, "<user.location>" does not touch longer tags such
                // as "<user.location.latitude>", and the full-address tag is distinct from its
                // ".city", ".zip" and other suffixed forms.
                result = result.replace("<user.location>",userLocation);
                result = result.replace("<user.location.latitude>",lat);
                result = result.replace("<user.location.longitude>",lon);
                result = result.replace("<user.location.textAddress.address>", streetAddress);
                result = result.replace("<user.location.textAddress.city>", city);
                result = result.replace("<user.location.textAddress.region>", region);
                result = result.replace("<user.location.textAddress.country>", country);
                result = result.replace("<user.location.textAddress.zip>", zip);
                result = result.replace("<user.location.textAddress>", fullAdress);
            }
        }
        return result;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    public  void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
