// Stand-in for the host platform's API (kd.bos): an object of an entity: its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Object parent;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * The value of a property. A name held as it is (a query row's "entry.id") is read directly; "a.b" reads b of
     * the object referenced by a; "field_id" gives the id of a basedata field. An unset entry is created empty;
     * an unset number or boolean reads as its zero, an unset text field (not a pk) as "".
     */
    public Object get(String name) {
        Object value = values.get(name);
        if (value != null || values.containsKey(name)) {
            return value;
        }
        DynamicProperty prop = "id".equals(name) ? type.getPrimaryKey() : type.getProperties().get(name);
        if (prop != null) {
            if (prop.getItemType() != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), this);
                values.put(name, rows);
                return rows;
            }
            switch (prop.getType()) {
                case "long":
                    return 0L;
                case "integer":
                    return 0;
                case "decimal":
                case "amount":
                case "qty":
                    return BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                case "text":
                case "largetext":
                    return prop == type.getPrimaryKey() ? null : "";
                default:
                    return null;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    /** Sets a value as given; a raw id set into a basedata field is replaced by the object it names. */
    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperties().get(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Store.reference(prop.getRefEntity(), value);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }
}
