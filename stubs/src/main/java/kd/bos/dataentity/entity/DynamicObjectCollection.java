// Stand-in for the host platform's API (kd.bos): the live rows of an entry, sub-entry or multi-basedata field, or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Appends a new row of the row type, parented to the owner of the collection. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type, parent);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
