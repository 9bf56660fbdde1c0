/*
 * Carries one business's details and turns them to and from a JSON string. getJson writes the
 * scalar fields and then the address, phone and email lists, using each item's own getJson.
 * getBusinessFromJson reads the same keys back and fills the lists through their getters. The
 * distance used for sorting comes from the first address only.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.interfaces.HasDistance;
import com.obvarel.usa_shopping_global_shipping.utils.DistanceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business of the nearby, search and favorites screens. Favorites store it as the string from
 * getJson and find duplicates by string equality, so getBusinessFromJson(getJson()) gives a
 * business whose getJson is the same string.
 */
public class Business implements Serializable, HasDistance {
    private static final String TAG = Business.class.getName();
    private String name = "";
    private String description = "";
    private String logo = "";
    private String url = "";
    private String googleReference = "";
    /**
     * The lists start empty and their getters return them directly, so the parser fills them in
     * place and any caller that changes a returned list changes this business.
     */
    private List<Address> addresses = new ArrayList<Address>();
    private List<Phone> phones = new ArrayList<Phone>();
    private List<Email> emails = new ArrayList<Email>();

    /**
     * Reads the form written by getJson. Returns null, after logging, when the text is not such a
     * JSON object (an empty string included).
     */
    public static Business getBusinessFromJson(String json) {
        try {
            // Text that is not a JSON object throws JSONException here; the catch below turns it
            // into a null result.
            JSONObject object = new JSONObject(json);
            Business business = new Business();
            // getString and getJSONArray throw when a key is missing, so input lacking any of the
            // five strings or three arrays gives null, not a partly filled business.
            business.setName(object.getString("name"));
            business.setDescription(object.getString("description"));
            business.setLogo(object.getString("logo"));
            business.setUrl(object.getString("url"));
            business.setGoogleReference(object.getString("googleReference"));
            JSONArray addresses = object.getJSONArray("addresses");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject addressObject = addresses.getJSONObject(i);
                Address address = new Address();
                // These are the keys Address.getJson writes, which lets a stored address read back
                // with the same line and coordinates.
                address.setAddressLine(addressObject.getString("address"));
                address.setLatitude(addressObject.getDouble("latitude"));
                address.setLongitude(addressObject.getDouble("longitude"));
                business.getAddresses().add(address);
            }
            JSONArray phones = object.getJSONArray("phones");
            for (int i = 0; i < phones.length(); i++) {
                JSONObject phoneObject = phones.getJSONObject(i);
                Phone phone = new Phone();
                phone.setNumber(phoneObject.getString("number"));
                phone.setType(phoneObject.getString("type"));
                business.getPhones().add(phone);
            }
            JSONArray emails = object.getJSONArray("emails");
            for (int i = 0; i < emails.length(); i++) {
                JSONObject emailObject = emails.getJSONObject(i);
                Email email = new Email();
                // Every email object needs all three keys; one missing key fails the whole parse,
                // including addresses and phones already read.
                email.setBusinessId(emailObject.getString("businessId"));
                email.setId(emailObject.getString("id"));
                email.setEmail(emailObject.getString("email"));
                business.getEmails().add(email);
            }
            return business;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * The business as a JSON string, keys always in the same order.
     */
    public String getJson() {
        // Keys are put in a fixed order, so two businesses with equal fields give equal strings,
        // which favorites rely on to find duplicates.
        JSONObject object = new JSONObject();
        try {
            object.put("name", getName());
            object.put("description", getDescription());
            object.put("logo", getLogo());
            object.put("url", getUrl());
            object.put("googleReference", getGoogleReference());
            JSONArray addressArray = new JSONArray();
            for (Address address : addresses) {
                // Each element is a nested object, not a string, so the parser can read it back
                // with getJSONObject.
                addressArray.put(address.getJson());
            }
            object.put("addresses", addressArray);
            JSONArray phoneArray = new JSONArray();
            for (Phone phone : phones) {
                phoneArray.put(phone.getJson());
            }
            object.put("phones", phoneArray);
            JSONArray emailArray = new JSONArray();
            for (Email email : emails) {
                emailArray.put(email.getJson());
            }
            object.put("emails", emailArray);
        } catch (JSONException e) {
            // If a put throws, the string built so far is still returned; getBusinessFromJson
            // would reject it because the later keys are missing.
            Log.e(TAG, e.getMessage());
        }
        return object.toString();
    }

    /**
     * Kilometres from the current location to the first address, 0 without a location. Callers
     * ask only when there is an address.
     */
    @Override
    public double getDistance() {
        // With an empty address list, get(0) throws IndexOutOfBoundsException.
        return DistanceUtils.calcDistanceFromCurrentLocation(addresses.get(0));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGoogleReference() {
        return googleReference;
    }

    public void setGoogleReference(String googleReference) {
        this.googleReference = googleReference;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public List<Email> getEmails() {
        return emails;
    }
}
