// Stand-in for the host platform's API (kd.bos): a field of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The entity the field lives on. */
    IDataEntityType getParent();
}
