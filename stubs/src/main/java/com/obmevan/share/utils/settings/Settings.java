/* Stand-in for the maker's settings reader (com.obmevan.share is not available here). */
package com.obmevan.share.utils.settings;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Typed read access to a map of settings. */
public interface Settings {

    Optional<Boolean> getBoolean(String key);

    Optional<String> getString(String key);

    Optional<Long> getLong(String key);

    Optional<Integer> getInteger(String key);

    Map<String, Object> toMap();

    /** The stored value converted to the default's type, or the default when absent. */
    <V> V get(String key, V defaultValue);

    class Default implements Settings {

        private final Map<String, Object> _values;

        public Default(Map<String, ?> values) {
            _values = new LinkedHashMap<>(values);
        }

        @Override
        public Optional<Boolean> getBoolean(String key) {
            Object value = _values.get(key);
            if (value instanceof Boolean)
                return Optional.of((Boolean) value);
            if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value)))
                return Optional.of(Boolean.valueOf(String.valueOf(value)));
            return Optional.absent();
        }

        @Override
        public Optional<String> getString(String key) {
            Object value = _values.get(key);
            return value == null ? Optional.<String>absent() : Optional.of(String.valueOf(value));
        }

        @Override
        public Optional<Long> getLong(String key) {
            Number number = number(_values.get(key));
            return number == null ? Optional.<Long>absent() : Optional.of(number.longValue());
        }

        @Override
        public Optional<Integer> getInteger(String key) {
            Number number = number(_values.get(key));
            return number == null ? Optional.<Integer>absent() : Optional.of(number.intValue());
        }

        @Override
        public Map<String, Object> toMap() {
            return Collections.unmodifiableMap(_values);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V> V get(String key, V defaultValue) {
            Object value = _values.get(key);
            if (value == null || defaultValue == null)
                return value == null ? defaultValue : (V) value;
            Object converted = value;
            if (defaultValue instanceof Boolean)
                converted = getBoolean(key).orNull();
            else if (defaultValue instanceof Integer)
                converted = getInteger(key).orNull();
            else if (defaultValue instanceof Long)
                converted = getLong(key).orNull();
            else if (defaultValue instanceof Double && number(value) != null)
                converted = number(value).doubleValue();
            else if (defaultValue instanceof String)
                converted = String.valueOf(value);
            return converted == null ? defaultValue : (V) converted;
        }

        /** A Number, or a numeric String parsed; else null. */
        private static Number number(Object value) {
            if (value instanceof Number)
                return (Number) value;
            if (value == null)
                return null;
            String text = String.valueOf(value).trim();
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException notWhole) {
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException notNumeric) {
                    return null;
                }
            }
        }
    }
}
