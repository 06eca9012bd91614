/*
 * Maps one source primary or foreign key of a transferred table onto the target, keeping a target
 * name, a mapping type and the pairs of source column and column mapping.
 * refreshConstraintMappings is the entry point. It rebuilds a table mapping's list from the source
 * table's keys, reusing existing entries and pairing each key column through the table's attribute
 * mappings. For each new entry it chooses a mapping type from the table's own type, the column
 * coverage, whether a foreign key's referenced primary key can be resolved, and whether the target
 * already has an equal key. saveSettings and loadSettings carry the target name, mapping type and
 * referenced target name through a plain map.
 */
package com.renritor.data.transfer.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseConsumerSettings;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingAttribute;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingContainer;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingObject;
import org.jkiss.dbeaver.tools.transfer.database.DatabaseMappingType;
import org.jkiss.utils.CommonUtils;

/**
 * The mapping of one source constraint (primary or foreign key) of a transferred table.
 */
public class DatabaseMappingConstraint implements DatabaseMappingObject {
    /**
     * These keys are shared by saveSettings and loadSettings, so a saved map loads back under the
     * same names.
     */
    private static final String KEY_TARGET_NAME = "targetName";
    private static final String KEY_MAPPING_TYPE = "mappingType";
    private static final String KEY_REFERENCED_TARGET_NAME = "referencedTargetName";

    private final DatabaseMappingContainer parent;
    private final DBSEntityConstraint source;
    /**
     * Changed only through setTarget, and null until then.
     */
    private DBSEntityConstraint target;
    private String targetName;
    /**
     * Set only by loadSettings in this class; null means no choice was saved.
     */
    private String referencedTargetName;
    /**
     * Null until refreshConstraintMappings picks a type for a new mapping, or until setMappingType
     * or loadSettings sets one.
     */
    private DatabaseMappingType mappingType;
    /**
     * Final, and changed only in place, so callers of getAttributeMappings hold the live list.
     */
    private final List<DatabaseMappingConstraintAttribute> attributeMappings = new ArrayList<>();

    /**
     * The target name starts as the source constraint's name until settings are loaded.
     */
    DatabaseMappingConstraint(DatabaseMappingContainer parent, DBSEntityConstraint source) {
        this.parent = parent;
        this.source = source;
        this.targetName = source.getName();
    }

    /**
     * Refreshes the list in place to one mapping per primary key and per foreign key of the source
     * table, in metadata order. A mapping whose source constraint is still there is kept with its
     * settings; a new one gets its mapping type here. The column pairs of every mapping are rebuilt.
     */
    public static void refreshConstraintMappings(DBRProgressMonitor monitor, DatabaseMappingContainer container, List<DatabaseMappingConstraint> constraintMappings) throws DBException {
        // Primary keys come first, then foreign keys, each in the order the source entity returns
        // them. Constraints of other types are left out. A source that is not an entity gives an
        // empty list, which clears the mappings.
        List<DBSEntityConstraint> sourceConstraints = new ArrayList<>();
        if (container.getSource() instanceof DBSEntity sourceEntity) {
            for (DBSEntityConstraint constraint : CommonUtils.safeCollection(sourceEntity.getConstraints(monitor))) {
                if (constraint.getConstraintType() == DBSEntityConstraintType.PRIMARY_KEY && constraint instanceof DBSEntityReferrer) {
                    sourceConstraints.add(constraint);
                }
            }
            for (DBSEntityAssociation association : CommonUtils.safeCollection(sourceEntity.getAssociations(monitor))) {
                if (association.getConstraintType() == DBSEntityConstraintType.FOREIGN_KEY && association instanceof DBSEntityReferrer) {
                    sourceConstraints.add(association);
                }
            }
        }
        // The result is discarded; the call is made before any getAttributeMapping lookup below.
        container.getAttributeMappings(monitor);
        List<DatabaseMappingConstraint> refreshed = new ArrayList<>(sourceConstraints.size());
        for (DBSEntityConstraint sourceConstraint : sourceConstraints) {
            DatabaseMappingConstraint constraintMapping = null;
            // Existing mappings are matched by equals on the source constraint. If two entries
            // have the same source, the first one is kept and the other is dropped by the clear
            // below.
            for (DatabaseMappingConstraint existing : constraintMappings) {
                if (existing.source.equals(sourceConstraint)) {
                    constraintMapping = existing;
                    break;
                }
            }
            boolean added = constraintMapping == null;
            if (added) {
                constraintMapping = new DatabaseMappingConstraint(container, sourceConstraint);
            }
            // Column pairs are rebuilt for kept and new mappings alike, but the mapping type is
            // chosen only for new ones. A type set earlier therefore survives a refresh.
            boolean columnsMapped = constraintMapping.refreshAttributeMappings(monitor, (DBSEntityReferrer) sourceConstraint);
            if (added) {
                constraintMapping.mappingType = constraintMapping.getNewMappingType(monitor, columnsMapped);
            }
            refreshed.add(constraintMapping);
        }
        // The caller's list object is kept and only its contents are replaced, so anyone holding
        // that list sees the refresh.
        constraintMappings.clear();
        constraintMappings.addAll(refreshed);
    }

    /**
     * Pairs each column with the table mapping's attribute mapping. When one column has none, no
     * pair is kept, so a key is never built over part of its columns. Returns whether every
     * column is mapped and not skipped.
     */
    private boolean refreshAttributeMappings(DBRProgressMonitor monitor, DBSEntityReferrer sourceConstraint) throws DBException {
        // Pairs go into a temporary list and are added only at the end, so an early return leaves
        // the list empty rather than partial. For a key over (A, B) where B has no mapping, the
        // result is false with no pairs. If B is mapped but skipped, both pairs are kept and the
        // result is false.
        attributeMappings.clear();
        boolean allMapped = true;
        List<DatabaseMappingConstraintAttribute> pairs = new ArrayList<>();
        for (DBSEntityAttributeRef attributeRef : CommonUtils.safeCollection(sourceConstraint.getAttributeReferences(monitor))) {
            DatabaseMappingAttribute attributeMapping = parent.getAttributeMapping(attributeRef.getAttribute());
            if (attributeMapping == null) {
                return false;
            }
            allMapped &= attributeMapping.getMappingType() != DatabaseMappingType.skip;
            pairs.add(new DatabaseMappingConstraintAttribute(attributeRef, attributeMapping));
        }
        attributeMappings.addAll(pairs);
        return allMapped;
    }

    private DatabaseMappingType getNewMappingType(DBRProgressMonitor monitor, boolean columnsMapped) throws DBException {
        // The checks run in order. A skipped table or an incompletely mapped key gives skip. A
        // foreign key whose referenced primary key cannot be resolved also gives skip. Otherwise
        // the result is existing if the target already has an equal key, and create if not.
        if (parent.getMappingType() == DatabaseMappingType.skip || !columnsMapped) {
            return DatabaseMappingType.skip;
        }
        if (source instanceof DBSEntityAssociation association && getConstraintType() == DBSEntityConstraintType.FOREIGN_KEY &&
            !EEDatabaseConsumerSettings.canResolveForeignKeyReferencedPrimaryKey(monitor, parent.getSettings(), parent, association)) {
            return DatabaseMappingType.skip;
        }
        return targetHasSameKey(monitor) ? DatabaseMappingType.existing : DatabaseMappingType.create;
    }

    /**
     * Whether the target table already has a key of this type on the mapped columns.
     */
    private boolean targetHasSameKey(DBRProgressMonitor monitor) throws DBException {
        // A target that is not an entity gives false, which leads getNewMappingType to choose
        // create.
        if (!(parent.getTarget() instanceof DBSEntity targetEntity)) {
            return false;
        }
        List<DBSEntityAttribute> targetAttributes = new ArrayList<>();
        for (DatabaseMappingConstraintAttribute pair : attributeMappings) {
            DatabaseMappingAttribute attributeMapping = pair.getTargetAttributeMapping();
            // Uses the mapping's bound target column if there is one, and otherwise looks it up in
            // the target table by the unquoted target name. Any column that is not found means the
            // key cannot already exist.
            DBSEntityAttribute targetAttribute = attributeMapping.getTarget() != null ? attributeMapping.getTarget()
                : targetEntity.getAttribute(monitor, DBUtils.getUnQuotedIdentifier(targetEntity.getDataSource(), attributeMapping.getTargetName()));
            if (targetAttribute == null) {
                return false;
            }
            targetAttributes.add(targetAttribute);
        }
        // Foreign keys are searched among the target's associations and other keys among its
        // constraints. Only a key of the same type counts as equal.
        Collection<? extends DBSEntityConstraint> targetKeys = getConstraintType() == DBSEntityConstraintType.FOREIGN_KEY
            ? targetEntity.getAssociations(monitor)
            : targetEntity.getConstraints(monitor);
        for (DBSEntityConstraint targetKey : CommonUtils.safeCollection(targetKeys)) {
            if (targetKey.getConstraintType() == getConstraintType() && targetKey instanceof DBSEntityReferrer referrer &&
                isSameConstraintAttributes(monitor, referrer, targetAttributes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same columns by name, in any order, ignoring case.
     */
    public static boolean isSameConstraintAttributes(DBRProgressMonitor monitor, DBSEntityReferrer referrer, List<DBSEntityAttribute> attributes) throws DBException {
        // Compares sorted, lower-cased name lists with the root locale, so a repeated name counts
        // twice. For example, (Id, code) equals (CODE, id), but (id) does not equal (id, id).
        List<String> constraintNames = new ArrayList<>();
        for (DBSEntityAttributeRef attributeRef : CommonUtils.safeCollection(referrer.getAttributeReferences(monitor))) {
            constraintNames.add(attributeRef.getAttribute().getName().toLowerCase(Locale.ROOT));
        }
        List<String> names = new ArrayList<>();
        for (DBSEntityAttribute attribute : attributes) {
            names.add(attribute.getName().toLowerCase(Locale.ROOT));
        }
        constraintNames.sort(null);
        names.sort(null);
        return constraintNames.equals(names);
    }

    public static DatabaseMappingContainer findContainerBySourceEntity(DatabaseConsumerSettings consumerSettings, DBSEntity sourceEntity) {
        // Returns the first table mapping whose source equals the entity, or null when none does.
        for (DatabaseMappingContainer container : consumerSettings.getDataMappings().values()) {
            if (CommonUtils.equalObjects(container.getSource(), sourceEntity)) {
                return container;
            }
        }
        return null;
    }

    public DatabaseMappingContainer getParent() {
        return parent;
    }

    @Override
    public DBSEntityConstraint getSource() {
        return source;
    }

    @Override
    public DBSEntityConstraint getTarget() {
        return target;
    }

    public void setTarget(DBSEntityConstraint target) {
        this.target = target;
    }

    public DBSEntityConstraintType getConstraintType() {
        // Read from the source constraint on each call, so it always follows the source's type.
        return source.getConstraintType();
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    public String getReferencedTargetName() {
        return referencedTargetName;
    }

    @Override
    public DatabaseMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(DatabaseMappingType mappingType) {
        this.mappingType = mappingType;
    }

    public List<DatabaseMappingConstraintAttribute> getAttributeMappings() {
        return attributeMappings;
    }

    public void saveSettings(Map<String, Object> settings) {
        // The target name is always written, even when it is null. A null mapping type or
        // referenced target name is left out of the map.
        settings.put(KEY_TARGET_NAME, targetName);
        if (mappingType != null) {
            settings.put(KEY_MAPPING_TYPE, mappingType.name());
        }
        if (referencedTargetName != null) {
            settings.put(KEY_REFERENCED_TARGET_NAME, referencedTargetName);
        }
    }

    /**
     * Only the values present are taken; an unknown mapping type is ignored and an empty
     * referenced target name clears the choice.
     */
    public void loadSettings(Map<String, Object> settings) {
        if (settings.containsKey(KEY_TARGET_NAME)) {
            targetName = CommonUtils.toString(settings.get(KEY_TARGET_NAME));
        }
        // Runs even when the key is absent, and falls back to the current value in that case.
        mappingType = CommonUtils.valueOf(DatabaseMappingType.class, CommonUtils.toString(settings.get(KEY_MAPPING_TYPE)), mappingType);
        if (settings.containsKey(KEY_REFERENCED_TARGET_NAME)) {
            referencedTargetName = CommonUtils.nullIfEmpty(CommonUtils.toString(settings.get(KEY_REFERENCED_TARGET_NAME)));
        }
    }
}
