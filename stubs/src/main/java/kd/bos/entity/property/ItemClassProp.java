// Stand-in for the host platform's API (kd.bos): an item-class field (holds the id of an object of a varying form).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {

    public ItemClassProp(String name, String alias, String type, LocaleString displayName, IDataEntityType parent) {
        super(name, alias, type, displayName, parent);
    }
}
