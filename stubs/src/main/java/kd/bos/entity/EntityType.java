// Stand-in for the host platform's API (kd.bos): an entity with fields: main entity, entry or sub-entry.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, String alias, LocaleString displayName, IDataEntityType parent,
                      String pkAlias, String pkType) {
        super(name, alias, displayName, parent, pkAlias, pkType);
    }
}
