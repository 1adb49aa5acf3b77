package com.telbeto.limekast.models;

/**
 * A country of the dialling-code spinner: lower-case ISO code, dialling code and name.
 */
public class CountryCode {
    public String isoCode;
    public String dialCode;
    public String name;

    public CountryCode(String isoCode, String dialCode, String name) {
        this.isoCode = isoCode;
        this.dialCode = dialCode;
        this.name = name;
    }

    /** The open-list label, e.g. "Some Land (+123)". */
    public String getDisplayText() {
        return name + " (+" + dialCode + ")";
    }

    /** The closed-spinner label, e.g. "+123". */
    public String getDialText() {
        return "+" + dialCode;
    }
}
