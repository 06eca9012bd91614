/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public final class DBUtils {
    private DBUtils() {
    }

    /**
     * Every identifier is quoted with the database's quote string, an inner quote doubled.
     */
    public static String getQuotedIdentifier(DBPDataSource dataSource, String name) {
        String quote = dataSource.getIdentifierQuoteString();
        if (isQuoted(dataSource, name)) {
            return name;
        }
        // This stub quotes every name that is not already quoted. DBeaver quotes a name only when
        // its SQL dialect needs it, for example for a keyword, special characters or a case that
        // differs from the stored case.
        return quote + name.replace(quote, quote + quote) + quote;
    }

    public static String getUnQuotedIdentifier(DBPDataSource dataSource, String name) {
        String quote = dataSource.getIdentifierQuoteString();
        if (isQuoted(dataSource, name)) {
            return name.substring(quote.length(), name.length() - quote.length()).replace(quote + quote, quote);
        }
        return name;
    }

    private static boolean isQuoted(DBPDataSource dataSource, String name) {
        String quote = dataSource.getIdentifierQuoteString();
        return name.length() >= 2 * quote.length() && name.startsWith(quote) && name.endsWith(quote);
    }

    /**
     * A plain identifier (letters, digits, underscores) is put into the case the database stores
     * unquoted names in; any other name is left as it is.
     */
    public static String transformIdentifierCase(DBPDataSource dataSource, String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return name;
        }
        return dataSource.storesUpperCaseIdentifiers() ? name.toUpperCase(java.util.Locale.ROOT) : name.toLowerCase(java.util.Locale.ROOT);
    }

    public static String getFullyQualifiedName(DBPDataSource dataSource, String... names) {
        StringBuilder result = new StringBuilder();
        for (String name : names) {
            if (!result.isEmpty()) {
                result.append('.');
            }
            result.append(getQuotedIdentifier(dataSource, name));
        }
        return result.toString();
    }

    /**
     * The quoted name, qualified with its schema or catalog.
     */
    public static String getObjectFullName(DBSObject object, DBPEvaluationContext context) {
        DBSObject parent = object.getParentObject();
        if (parent instanceof DBSSchema || parent instanceof DBSCatalog) {
            return getFullyQualifiedName(object.getDataSource(), parent.getName(), object.getName());
        }
        return getQuotedIdentifier(object.getDataSource(), object.getName());
    }

    public static String getEntityScriptName(DBSEntity entity, Map<String, Object> options) {
        return getObjectFullName(entity, DBPEvaluationContext.DDL);
    }

    /**
     * The constraint's columns in order; a read error gives an empty list.
     */
    public static List<DBSEntityAttribute> getEntityAttributes(DBRProgressMonitor monitor, DBSEntityReferrer referrer) {
        List<DBSEntityAttribute> attributes = new ArrayList<>();
        try {
            for (DBSEntityAttributeRef ref : referrer.getAttributeReferences(monitor)) {
                attributes.add(ref.getAttribute());
            }
        } catch (DBException e) {
            return List.of();
        }
        return attributes;
    }

    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) {
        return object.getDataSource().getDefaultInstance().getDefaultContext(monitor, true)
            .openSession(monitor, DBCExecutionPurpose.META, task);
    }

    /**
     * The object itself or its nearest parent of that type, or null.
     */
    public static <T> T getParentOfType(Class<T> type, DBSObject object) {
        for (DBSObject current = object; current != null; current = current.getParentObject()) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }

    public static <T> T getAdapter(Class<T> type, Object object) {
        // This stub only makes an instance check. DBeaver's version also asks an adaptable object
        // for the adapter, so here null comes back where the host could return one.
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
