// Stand-in for the host platform's API (kd.bos): an entry (row set) of a main entity.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {

    public EntryType(String name, String alias, LocaleString displayName, IDataEntityType parent, String pkAlias) {
        super(name, alias, displayName, parent, pkAlias, "long");
    }
}
