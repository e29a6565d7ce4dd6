/*
 * Validates phone numbers by pattern and normalizes address text for display.
 */
package com.litesuits.common.utils;

/**
 * Text checks and formatting.
 */
public class StringUtils {

    /**
     * True for a mainland mobile number: 11 digits starting with 1.
     */
    public static boolean checkPhoneNo(String phone) {
        // matches needs the whole string to fit, so twelve digits or a leading space fail; null
        // gives false.
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * The address for display: trimmed, and empty instead of null.
     */
    public static String getAddress(String address) {
        return address == null ? "" : address.trim();
    }
}
