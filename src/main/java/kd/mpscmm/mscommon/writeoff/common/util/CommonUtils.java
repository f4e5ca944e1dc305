package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Common helpers of the write-off engine.
 */
public class CommonUtils {

    /**
     * Keeps the condition or formula variables that are fields of the entity (a field, a path
     * through a basedata field, or an entry's field named with the entry), to be loaded with its bills.
     *
     * @param entity    bill entity
     * @param fieldVars variables of conditions or formulas on the bill
     * @return the variables that can be loaded
     */
    public static Set<String> wfTypeQfiterFieldPathDeal(String entity, Collection<String> fieldVars) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        Set<String> fields = new HashSet<>(16);
        for (String var : fieldVars) {
            String[] keys = var.split("\\.");
            if (entityType.findProperty(keys[0]) != null
                    || (keys.length > 1 && entityType.getAllEntities().containsKey(keys[0]))) {
                fields.add(var);
            }
        }
        return fields;
    }

    /**
     * @return the text cut to at most max characters; null stays null
     */
    public static String cutStr(String str, int max) {
        if (str == null || str.length() <= max) {
            return str;
        }
        return str.substring(0, max);
    }

    /**
     * Adds SQL maps (db route key → SQL → parameter rows) into the first.
     */
    public static void buildSqlMap(Map<String, Map<String, List<Object[]>>> target,
                                   Map<String, Map<String, List<Object[]>>> add) {
        for (Map.Entry<String, Map<String, List<Object[]>>> route : add.entrySet()) {
            Map<String, List<Object[]>> sqls = target.computeIfAbsent(route.getKey(), k -> new HashMap<>(16));
            for (Map.Entry<String, List<Object[]>> sql : route.getValue().entrySet()) {
                MapUtils.mapGetListValue(sqls, sql.getKey()).addAll(sql.getValue());
            }
        }
    }

    /**
     * @return a data model reading the fields of the row's bill, from the row or from its parents
     */
    public static RowDataModel getBillEntry(DynamicObject row) {
        return new RowDataModel(row);
    }

    /**
     * @return the plug-ins in a new list that can be added to
     */
    @SafeVarargs
    public static <T> List<T> getPlugins(T... plugins) {
        return new ArrayList<>(Arrays.asList(plugins));
    }

    public static boolean isContain(Set<Long> ids, Long id) {
        return ids != null && ids.contains(id);
    }

    public static Set<Long> getIdSet(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
