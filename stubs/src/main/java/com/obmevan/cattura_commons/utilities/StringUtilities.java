/* Stand-in for the maker's string helpers (com.obmevan.cattura_commons is not available here). */
package com.obmevan.cattura_commons.utilities;

import com.google.common.base.Strings;

import java.security.SecureRandom;

public class StringUtilities {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The text with every run of characters other than letters, digits, '-' and '_' replaced by '_'. */
    public static String createSafeID(String text) {
        return Strings.nullToEmpty(text).replaceAll("[^A-Za-z0-9_-]+", "_");
    }

    /** A random string of letters and digits. */
    public static String createRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        return builder.toString();
    }
}
