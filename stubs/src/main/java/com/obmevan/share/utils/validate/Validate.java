/* Stand-in for the maker's validation helper (com.obmevan.share is not available here). */
package com.obmevan.share.utils.validate;

public class Validate {

    /** False when any argument is null or an empty String. */
    public static boolean isValid(Object... values) {
        if (values == null)
            return false;
        for (Object value : values)
            if (value == null || (value instanceof String && ((String) value).isEmpty()))
                return false;
        return true;
    }
}
