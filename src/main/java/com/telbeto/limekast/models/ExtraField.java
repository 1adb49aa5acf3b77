package com.telbeto.limekast.models;

/**
 * An extra profile field the server asks for (e.g. an employee number), with the user's value.
 */
public class ExtraField {
    public long id;
    public String label;
    public String value;
}
