/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.utils;

public final class BeanUtils {
    private BeanUtils() {
    }

    /**
     * The first of the types that can be assigned to the wanted type, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> findAssignableType(Class<?>[] types, Class<T> type) {
        for (Class<?> candidate : types) {
            if (type.isAssignableFrom(candidate)) {
                return (Class<? extends T>) candidate;
            }
        }
        return null;
    }
}
