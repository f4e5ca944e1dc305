// Stand-in for the host platform's API (kd.bos): a drop-down (combo) field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    public ComboProp(String name, String alias, String type, LocaleString displayName, IDataEntityType parent) {
        super(name, alias, type, displayName, parent);
    }
}
