// Stand-in for the host platform's API (kd.bos): the type of a DynamicObject: its table, primary key and fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final String alias;
    private final LocaleString displayName;
    private final IDataEntityType parent;
    private final DynamicProperty primaryKey;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, LocaleString displayName, IDataEntityType parent,
                             String pkAlias, String pkType) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName;
        this.parent = parent;
        this.primaryKey = new DynamicProperty("id", pkAlias, pkType, new LocaleString("id"), this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** The owning entity of an entry or sub-entry, null for a main entity. */
    public IDataEntityType getParent() {
        return parent;
    }

    /** The fields of this entity (entries included as fields), by name. */
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}
