// Stand-in for the host platform's API (kd.bos): loads whole objects from the store (select lists are not needed: every field is loaded).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MetadataLoader;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> objects = find(entity, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        for (DynamicObject object : Store.loadAll(entity)) {
            if (String.valueOf(object.getPkValue()).equals(String.valueOf(pk))) {
                return object;
            }
        }
        return null;
    }

    /** The objects by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        // This stub runs a full store scan on every call and keeps no cache, unlike the platform,
        // whose cached loads can answer without a fresh read.
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : find(entity, filters)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataLoader.load(entity));
    }

    /** The stored objects of an entity that pass every filter. */
    static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : Store.loadAll(entity)) {
            if (passes(object, filters)) {
                objects.add(object);
            }
        }
        return objects;
    }

    static boolean passes(DynamicObject object, QFilter[] filters) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(object)) {
                return false;
            }
        }
        return true;
    }
}
