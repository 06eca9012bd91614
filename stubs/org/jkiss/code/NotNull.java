/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.code;

import java.lang.annotation.Documented;

@Documented
public @interface NotNull {
}
