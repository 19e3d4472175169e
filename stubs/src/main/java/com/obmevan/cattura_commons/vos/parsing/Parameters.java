/* Stand-in for the maker's request-parameter map (com.obmevan.cattura_commons is not available here). */
package com.obmevan.cattura_commons.vos.parsing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named parameters, in their order. */
public class Parameters extends LinkedHashMap<String, Object> {

    /** Copies the entries, keys taken as text. */
    public Parameters(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet())
            put(String.valueOf(entry.getKey()), entry.getValue());
    }

    /** From "key=value" strings (a string without '=' is a key with an empty value). */
    public Parameters(String[] keyValuePairs) {
        for (String pair : keyValuePairs) {
            int equals = pair.indexOf('=');
            if (equals < 0)
                put(pair, "");
            else
                put(pair.substring(0, equals), pair.substring(equals + 1));
        }
    }

    /** The value as text, or null when absent. */
    public String getProperty(String key) {
        return getString(key);
    }

    public String getProperty(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /** True when every key is present. */
    public boolean has(String... keys) {
        for (String key : keys)
            if (!containsKey(key))
                return false;
        return true;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }
}
