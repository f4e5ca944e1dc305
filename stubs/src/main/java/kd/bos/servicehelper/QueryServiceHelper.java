// Stand-in for the host platform's API (kd.bos): flat query rows over the stored objects, one per row of the deepest entry selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MetadataLoader;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** Rows keyed by the select fields as written (trimmed; "x as y" gives y); the order is the pk order. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        // The orderBy argument is ignored in this stub, unlike the platform, which sorts the rows
        // by it.
        List<String> keys = new ArrayList<>();
        List<Object[]> values = rows(entity, selectFields, filters, keys);
        DynamicObjectType rowType = new DynamicObjectType(entity, null, null, null, "id", "long");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] value : values) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < keys.size(); i++) {
                row.set(keys.get(i), value[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        // The algoKey and orderBy arguments are ignored in this stub, unlike the platform, which
        // sorts the data set by orderBy.
        List<String> keys = new ArrayList<>();
        List<Object[]> values = rows(entity, selectFields, filters, keys);
        return new DataSet(keys.toArray(new String[0]), values);
    }

    /**
     * The values of the selected paths on each row of the deepest entity they name (header, entry or sub-entry) that
     * passes the filters. A path starts with an entry name or a field; a basedata value gives its pk.
     */
    private static List<Object[]> rows(String entity, String selectFields, QFilter[] filters, List<String> keys) {
        MainEntityType type = MetadataLoader.load(entity);
        List<String> paths = new ArrayList<>();
        List<IDataEntityType> levels = new ArrayList<>();
        IDataEntityType deepest = type;
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String first = path.split("\\.")[0];
            IDataEntityType level = type.getAllEntities().get(first);
            if (level != null) {
                path = path.substring(first.length() + 1);
            } else {
                DynamicProperty prop = type.findProperty(first);
                level = prop == null ? type : prop.getParent();
            }
            if (depth(level) > depth(deepest)) {
                deepest = level;
            }
            keys.add(parts[parts.length - 1].trim());
            paths.add(path);
            levels.add(level);
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject header : BusinessDataServiceHelper.find(entity, null)) {
            collect(header, type, deepest, objects);
        }
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject object : objects) {
            if (!BusinessDataServiceHelper.passes(object, filters)) {
                continue;
            }
            Object[] value = new Object[paths.size()];
            for (int i = 0; i < value.length; i++) {
                DynamicObject owner = object;
                while (owner != null && owner.getDataEntityType() != levels.get(i)) {
                    owner = (DynamicObject) owner.getParent();
                }
                Object v = owner == null ? null : owner.get(paths.get(i));
                value[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                    : v instanceof LocaleString ? v.toString() : v == null ? emptyId(levels.get(i), paths.get(i)) : v;
            }
            result.add(value);
        }
        return result;
    }

    /** An empty basedata column (the field or its "id") reads as 0 where the referenced form has a number key. */
    private static Object emptyId(IDataEntityType level, String path) {
        DynamicObjectType type = (DynamicObjectType) level;
        DynamicProperty prop = null;
        for (String part : path.split("\\.")) {
            if (prop != null) {
                if (prop.getRefEntity() == null || prop.getItemType() != null) {
                    return null;
                }
                type = MetadataLoader.load(prop.getRefEntity());
            }
            prop = "id".equals(part) ? type.getPrimaryKey() : type.getProperties().get(part);
            if (prop == null) {
                return null;
            }
        }
        if (prop instanceof BasedataProp) {
            type = MetadataLoader.load(prop.getRefEntity());
            prop = type.getPrimaryKey();
        }
        return prop == type.getPrimaryKey() && "long".equals(prop.getType()) ? 0L : null;
    }

    private static int depth(IDataEntityType level) {
        return level instanceof DynamicObjectType && ((DynamicObjectType) level).getParent() != null
            ? 1 + depth(((DynamicObjectType) level).getParent()) : 0;
    }

    /** Adds the rows of the given level found under the object (the object itself at its own level). */
    private static void collect(DynamicObject object, DynamicObjectType type, IDataEntityType level,
                                List<DynamicObject> rows) {
        if (type == level) {
            rows.add(object);
            return;
        }
        for (DynamicProperty prop : type.getProperties().values()) {
            DynamicObjectType rowType = prop.getItemType();
            if (rowType instanceof EntityType && depth(rowType) <= depth(level) && isAncestor(rowType, level)) {
                for (DynamicObject row : object.getDynamicObjectCollection(prop.getName())) {
                    collect(row, rowType, level, rows);
                }
            }
        }
    }

    private static boolean isAncestor(DynamicObjectType type, IDataEntityType level) {
        for (IDataEntityType t = level; t != null; t = ((DynamicObjectType) t).getParent()) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }
}
