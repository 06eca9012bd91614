/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import org.jkiss.dbeaver.model.meta.SecureProperty;

public final class PropertySerializationUtils {
    private PropertySerializationUtils() {
    }

    /**
     * A builder whose gson leaves out the fields marked with SecureProperty, both ways.
     */
    public static GsonBuilder baseNonSecurePropertiesGsonBuilder() {
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return field.getAnnotation(SecureProperty.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                return false;
            }
        });
    }
}
