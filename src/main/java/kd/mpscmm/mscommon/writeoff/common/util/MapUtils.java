package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map helpers for maps of lists and sets.
 */
public class MapUtils {

    /**
     * @return the list under the key, put there empty when missing
     */
    public static <K, V> List<V> mapGetListValue(Map<K, List<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /**
     * @return the set under the key, put there empty when missing
     */
    public static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashSet<>());
    }

    /**
     * Adds the values of each key of the second map to the set of that key in the first.
     */
    public static <K, V> void addSet(Map<K, Set<V>> target, Map<K, Set<V>> add) {
        for (Map.Entry<K, Set<V>> entry : add.entrySet()) {
            mapGetSetValue(target, entry.getKey()).addAll(entry.getValue());
        }
    }

    /**
     * Adds SQL maps (db route key → SQL → parameter rows) into the first; a null map adds nothing.
     */
    public static void add(Map<String, Map<String, List<Object[]>>> target,
                           Map<String, Map<String, List<Object[]>>> add) {
        if (add != null) {
            CommonUtils.buildSqlMap(target, add);
        }
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
