// Stand-in for the host platform's API (kd.bos): a main entity (basedata or bill) with its entries, read from the metadata JSON.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    private final String dbRouteKey;
    private final Long tableId;
    private String inheritFrom;
    private final List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name, String alias, LocaleString displayName, String pkType, String dbRouteKey,
                          Long tableId) {
        super(name, alias, displayName, null, "fid", pkType);
        this.dbRouteKey = dbRouteKey;
        this.tableId = tableId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public Long getTableId() {
        return tableId;
    }

    /** The entity this one is built on ("inheritFrom" in the metadata), null when none. */
    public String getInheritFrom() {
        return inheritFrom;
    }

    public void setInheritFrom(String inheritFrom) {
        this.inheritFrom = inheritFrom;
    }

    /** The operations of the form: maps with "key" and "name" (a locale map). */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** A field of the header, else of an entry or sub-entry; null when there is none. */
    public DynamicProperty findProperty(String name) {
        return (DynamicProperty) getAllFields().get(name);
    }

    /** All fields, header first, then entries and sub-entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields, null);
        return fields;
    }

    /** The entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, null, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields,
                                Map<String, EntityType> entities) {
        for (DynamicProperty prop : type.getProperties().values()) {
            if (fields != null) {
                fields.putIfAbsent(prop.getName(), prop);
            }
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            if (prop.getItemType() instanceof EntryType) {
                if (entities != null) {
                    entities.put(prop.getName(), (EntityType) prop.getItemType());
                }
                collect(prop.getItemType(), fields, entities);
            }
        }
    }
}
