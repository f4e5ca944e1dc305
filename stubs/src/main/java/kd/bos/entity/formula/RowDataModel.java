// Stand-in for the host platform's API (kd.bos): reads a field of a row's entity from the row or from the parent that holds it.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final DynamicObject row;

    public RowDataModel(DynamicObject row) {
        this.row = row;
    }

    public static DynamicProperty findProperty(MainEntityType type, String fieldKey) {
        IDataEntityProperty prop = type.findProperty(fieldKey);
        return prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
    }

    /** The path's first segment names the field; the value is read from the row or the ancestor whose entity holds it. */
    public Object getValue(String path) {
        DynamicObject top = row;
        while (top.getParent() instanceof DynamicObject) {
            top = (DynamicObject) top.getParent();
        }
        IDataEntityProperty prop = ((MainEntityType) top.getDataEntityType()).findProperty(path.split("\\.")[0]);
        DynamicObject obj = row;
        if (prop == null || prop.getParent() == null) {
            obj = top;
        } else {
            while (obj != top && !obj.getDataEntityType().getName().equals(prop.getParent().getName())) {
                obj = (DynamicObject) obj.getParent();
            }
        }
        return obj.get(path);
    }
}
