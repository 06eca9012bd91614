/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.auth;

public interface SMSessionPersistent {
    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
