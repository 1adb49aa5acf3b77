package com.telbeto.limekast.core.database;

import android.content.SharedPreferences;

/**
 * The user's own profile: the verified name and number (read from the database by
 * BaseRegistration.load()), the chosen role and the role's profile form, which save() keeps in
 * the settings store.
 */
public class UserProfile {

    private final SharedPreferences store;

    /** Non-zero once a mobile number is verified: the international number as digits. */
    public long userId;
    /** Lower-case ISO country of the verified number, e.g. "in". */
    public String countryIso = "";
    public String fullName = "";
    public String firstName = "";
    public String lastName = "";
    /** The national number. */
    public String mobile = "";
    /** The dialling code without "+". */
    public String countryCode = "";
    public String email = "";

    /** The role's profile form must be filled in (ScreenRouter then opens the profile screen). */
    public boolean updateRequired;
    public long formId;
    public long roleId;
    /** The profile form's data (XML) as the server last sent it. */
    public String formData = "";

    UserProfile(SharedPreferences store) {
        this.store = store;
        this.updateRequired = store.getBoolean("profile_update_required", false);
        this.formId = store.getLong("profile_form_id", 0);
        this.roleId = store.getLong("profile_role_id", 0);
        this.formData = store.getString("profile_form_data", "");
    }

    /**
     * Stores the role and form state.
     */
    public void save() {
        store.edit()
                .putBoolean("profile_update_required", updateRequired)
                .putLong("profile_form_id", formId)
                .putLong("profile_role_id", roleId)
                .putString("profile_form_data", formData)
                .apply();
    }
}
