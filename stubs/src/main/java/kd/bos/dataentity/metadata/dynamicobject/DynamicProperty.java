// Stand-in for the host platform's API (kd.bos): a field read from the metadata JSON: name, column, type word and owner.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    /** The metadata type word, e.g. "amount" or "basedata:bd_material"; "entry" for an entry. */
    private final String type;
    private final LocaleString displayName;
    private final IDataEntityType parent;
    /** The row type of an entry, sub-entry or multi-basedata field. */
    private DynamicObjectType itemType;
    /** The controlling unit or currency field of a qty or amount field. */
    private String controlPropName;

    public DynamicProperty(String name, String alias, String type, LocaleString displayName, IDataEntityType parent) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.displayName = displayName;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column name. */
    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    /** The referenced form of a basedata-like field, else null. */
    public String getRefEntity() {
        int i = type.indexOf(':');
        return i < 0 ? null : type.substring(i + 1);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Fields are not split into table groups here. */
    public String getTableGroup() {
        return "";
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
