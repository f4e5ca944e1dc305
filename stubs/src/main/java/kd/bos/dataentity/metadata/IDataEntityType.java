// Stand-in for the host platform's API (kd.bos): an entity (main entity, entry or sub-entry) of the metadata.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    /** The table name. */
    String getAlias();

    DynamicProperty getPrimaryKey();
}
