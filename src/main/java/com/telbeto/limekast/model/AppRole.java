package com.telbeto.limekast.model;

/**
 * A role the user can take in the app, with its display name; a non-zero formId names the profile
 * form that goes with it.
 */
public class AppRole {
    public long roleId;
    public long formId;
    public String roleName;
}
