/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.edit;

import java.util.HashMap;
import java.util.Map;

/**
 * Object managers by object class. The stand-in platform registers none, so callers take their
 * plain SQL path.
 */
public class DBERegistry {
    private final Map<Class<?>, Object> managers = new HashMap<>();

    public <T> T getObjectManager(Class<?> objectClass, Class<T> managerType) {
        Object manager = managers.get(objectClass);
        return managerType.isInstance(manager) ? managerType.cast(manager) : null;
    }
}
