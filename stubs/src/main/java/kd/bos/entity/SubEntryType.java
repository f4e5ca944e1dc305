// Stand-in for the host platform's API (kd.bos): a sub-entry: rows under an entry row.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, String alias, LocaleString displayName, IDataEntityType parent, String pkAlias) {
        super(name, alias, displayName, parent, pkAlias);
    }
}
