package com.telbeto.limekast.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A subscriber of a channel as listed by the subscriber-list endpoint.
 */
public class ContactItem {
    public String deviceId;
    public String name;
    public String countryCode;
    public String phoneNumber;
    public String photoUrl;

    /**
     * Reads the "Data" array of the subscriber-list reply; elements have the keys deviceid, name,
     * ccode, mobile and photo. A missing array gives an empty list.
     */
    public static ArrayList<ContactItem> fromJsonArray(JSONArray data) {
        ArrayList<ContactItem> contacts = new ArrayList<>();
        if (data == null) {
            return contacts;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject element = data.optJSONObject(i);
            ContactItem contact = new ContactItem();
            contact.deviceId = element.optString("deviceid");
            contact.name = element.optString("name");
            contact.countryCode = element.optString("ccode");
            contact.phoneNumber = element.optString("mobile");
            contact.photoUrl = element.optString("photo");
            contacts.add(contact);
        }
        return contacts;
    }

    /**
     * The number with all but its last two digits masked, e.g. "+91 XXXXXXXX78", shown until a
     * one-to-one chat with the contact is accepted.
     */
    public String getSubtitle() {
        int keep = Math.min(2, phoneNumber.length());
        String hidden = phoneNumber.substring(0, phoneNumber.length() - keep).replaceAll("[0-9]", "X");
        return "+" + countryCode + " " + hidden + phoneNumber.substring(phoneNumber.length() - keep);
    }
}
