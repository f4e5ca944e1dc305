// Stand-in for the host platform's API (kd.bos): an amount field; its currency field is the control field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

    public AmountProp(String name, String alias, String type, LocaleString displayName, IDataEntityType parent) {
        super(name, alias, type, displayName, parent);
    }
}
