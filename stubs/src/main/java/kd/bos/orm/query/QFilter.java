// Stand-in for the host platform's API (kd.bos): a filter on property paths, evaluated in Java over loaded DynamicObjects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one, applied left to right: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** "property op value", e.g. "1 != 1"; a value in quotes is a string. */
    public static QFilter of(String expr) {
        String[] t = expr.trim().split("\\s+", 3);
        Object v = t[2].matches("-?\\d+") ? (Object) Long.valueOf(t[2]) : t[2].replaceAll("^'|'$", "");
        return new QFilter(t[0], t[1], v);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins the filter to this one (a null filter adds nothing) and returns this. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one, in order. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
        }
        return list;
    }

    /** A filter joined by "and" or "or". */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /**
     * True when the object passes. The object is a header, or an entry (sub-entry) row: then paths
     * through its entries read that row only, and header fields come from its parents. Through any
     * other entry, the filter passes, as a database join, when it holds with one row of that entry
     * for all its conditions. A basedata value compares by its pk.
     */
    public boolean test(DynamicObject obj) {
        Set<Object> pinned = Collections.newSetFromMap(new IdentityHashMap<>());
        Object root = obj;
        for (Object o = obj; o instanceof DynamicObject; o = ((DynamicObject) o).getParent()) {
            pinned.add(o);
            root = o;
        }
        return test(root, pinned);
    }

    private boolean test(Object root, Set<Object> pinned) {
        Collection<?> rows = unpinned(root, pinned);
        if (rows != null) {
            for (Object row : rows) {
                pinned.add(row);
                boolean passes = test(root, pinned);
                pinned.remove(row);
                if (passes) {
                    return true;
                }
            }
            return false;
        }
        return holds(root, pinned);
    }

    /** The first entry, on a path of this filter or a joined one, with rows and none of them pinned. */
    private Collection<?> unpinned(Object root, Set<Object> pinned) {
        Object end = property.matches("\\d+") ? null : walk(root, property.split("\\."), 0, pinned);
        Collection<?> rows = end instanceof Collection ? (Collection<?>) end : null;
        for (int i = 0; rows == null && i < nests.size(); i++) {
            rows = ((QFilter) nests.get(i)[1]).unpinned(root, pinned);
        }
        return rows;
    }

    private boolean holds(Object root, Set<Object> pinned) {
        Object leaf = property.matches("\\d+") ? property : walk(root, property.split("\\."), 0, pinned);
        boolean result = leaf != null && compare(leaf);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).holds(root, pinned);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Follows the path through the pinned rows: the value at its end, or the first entry met with rows and none pinned. */
    private static Object walk(Object target, String[] path, int i, Set<Object> pinned) {
        if (target instanceof Collection) {
            Collection<?> rows = (Collection<?>) target;
            for (Object row : rows) {
                if (pinned.contains(row)) {
                    return walk(row, path, i, pinned);
                }
            }
            return rows.isEmpty() ? null : rows;
        }
        if (target instanceof DynamicObject && i < path.length) {
            DynamicObject o = (DynamicObject) target;
            return walk("id".equals(path[i]) ? o.getPkValue() : o.get(path[i]), path, i + 1, pinned);
        }
        return i == path.length ? target : null;
    }

    private boolean compare(Object leaf) {
        switch (cp) {
            case "=":
                return same(leaf, value);
            case "!=":
                return !same(leaf, value);
            case "in":
                for (Object v : elements(value)) {
                    if (same(leaf, v)) {
                        return true;
                    }
                }
                return false;
            case ">":
            case ">=":
            case "<":
            case "<=":
                Integer order = order(pk(leaf), pk(value));
                return order != null && (order == 0 ? cp.endsWith("=") : order > 0 == cp.startsWith(">"));
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    /** Numbers by value, else two values of one comparable class (text, dates); null when they don't compare. */
    @SuppressWarnings("unchecked")
    private static Integer order(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        return a instanceof Comparable && b != null && a.getClass() == b.getClass()
            ? ((Comparable<Object>) a).compareTo(b) : null;
    }

    /** Numbers by value (ids as Long, Integer or String alike), booleans against "1"/'1'/true, else as text. */
    private static boolean same(Object a, Object b) {
        a = pk(a);
        b = pk(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean truth(Object v) {
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equals(s);
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(String.valueOf(v));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<Object> elements(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(v); i++) {
            list.add(Array.get(v, i));
        }
        return list;
    }

    private static String text(Object v) {
        if (v instanceof String || v instanceof Character) {
            return "'" + v + "'";
        }
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            List<String> parts = new ArrayList<>();
            for (Object e : elements(v)) {
                parts.add(text(e));
            }
            return "(" + String.join(",", parts) + ")";
        }
        return String.valueOf(v);
    }

    /** "property op value", followed by " and (...)" / " or (...)" for each joined filter. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + text(value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    /** JSON: {"property", "cp", "value", "nests": [{"op": "and"|"or", "filter": {...}}]}. */
    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray nests = json.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONObject n = nests.getJSONObject(i);
            filter.nests.add(new Object[]{n.getString("op"), fromJson(n.getJSONObject("filter"))});
        }
        return filter;
    }
}
