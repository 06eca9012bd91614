/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct.rdb;

public enum DBSForeignKeyModifyRule {
    NO_ACTION("NO ACTION"),
    CASCADE("CASCADE"),
    SET_NULL("SET NULL"),
    SET_DEFAULT("SET DEFAULT"),
    RESTRICT("RESTRICT");

    private final String clause;

    DBSForeignKeyModifyRule(String clause) {
        this.clause = clause;
    }

    public String getClause() {
        return clause;
    }
}
