/*
 * Pairs one column reference from a source constraint with the target attribute mapping it
 * corresponds to. It exposes the source column and, for foreign keys, the column that source
 * column points at. Only classes in this package can create instances, and both parts are fixed at
 * construction.
 */
package com.renritor.data.transfer.database;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableForeignKeyColumn;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;

public class DatabaseMappingConstraintAttribute {

    private final DBSEntityAttributeRef sourceReference;
    private final DatabaseMappingAttribute targetAttributeMapping;

    DatabaseMappingConstraintAttribute(
        @NotNull DBSEntityAttributeRef sourceReference,
        @NotNull DatabaseMappingAttribute targetAttributeMapping
    ) {
        this.sourceReference = sourceReference;
        this.targetAttributeMapping = targetAttributeMapping;
    }

    public DBSEntityAttribute getSourceAttribute() {
        return sourceReference.getAttribute();
    }

    @Nullable
    public DBSEntityAttribute getReferencedSourceAttribute() {
        // Only a foreign-key column reference has a referenced column, so any other kind of key
        // column reference returns null here.
        if (sourceReference instanceof DBSTableForeignKeyColumn foreignKeyColumn) {
            return foreignKeyColumn.getReferencedColumn();
        }
        return null;
    }

    public DatabaseMappingAttribute getTargetAttributeMapping() {
        return targetAttributeMapping;
    }
}
