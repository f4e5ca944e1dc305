// Stand-in for the host platform's API (kd.bos): a reference to an object of another form.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String alias, String type, LocaleString displayName, IDataEntityType parent) {
        super(name, alias, type, displayName, parent);
    }

    /** The form the field references. */
    public String getBaseEntityId() {
        return getRefEntity();
    }
}
