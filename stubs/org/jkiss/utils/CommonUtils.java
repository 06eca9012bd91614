/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String nullIfEmpty(String value) {
        return isEmpty(value) ? null : value;
    }

    public static boolean equalObjects(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static <T> Collection<T> safeCollection(Collection<T> collection) {
        return collection == null ? Collections.emptyList() : collection;
    }

    /**
     * Null gives "".
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * A Boolean as it is, anything else by its text ("true" in any case); null is false.
     */
    public static boolean toBoolean(Object value) {
        return value instanceof Boolean bool ? bool : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        return value == null ? defaultValue : toBoolean(value);
    }

    /**
     * As toBoolean, but null and empty text give the default.
     */
    public static boolean getBoolean(Object value, boolean defaultValue) {
        return value == null || value.toString().isEmpty() ? defaultValue : toBoolean(value);
    }

    /**
     * A number's int value, or the text parsed as a number; anything else gives 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? 0 : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static <T extends Enum<T>> T valueOf(Class<T> type, String name) {
        return valueOf(type, name, null);
    }

    /**
     * The constant of that exact name, or the default for an empty or unknown name.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        if (isEmpty(name)) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static String escapeHtml(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<' -> result.append("&lt;");
                case '>' -> result.append("&gt;");
                case '&' -> result.append("&amp;");
                case '"' -> result.append("&quot;");
                default -> result.append(c);
            }
        }
        return result.toString();
    }
}
