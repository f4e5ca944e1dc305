// Stand-in for the host platform's API (kd.bos): turns condition rows into a QFilter and into a script of the same meaning (evaluated by FormulaEngine).
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String script = "";

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** Rows are joined by "and"; no rows give no QFilter and an empty script. */
    public void buildFilter(boolean ignored) {
        qFilter = null;
        List<String> parts = new ArrayList<>();
        for (FilterCondition.Row row : condition.getRows()) {
            String op = row.getCompareType();
            QFilter f = new QFilter(dbPath(row.getFieldName()), op, row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
            parts.add(scriptOf(row.getFieldName(), op, row.getValue()));
        }
        script = String.join(" and ", parts);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] buildFilterScript() {
        return new String[]{script};
    }

    /** The script names the field as written; the QFilter path is prefixed by the entries that hold it. */
    private String dbPath(String field) {
        IDataEntityProperty prop = entityType.findProperty(field.split("\\.")[0]);
        String path = field;
        IDataEntityType owner = prop == null ? null : prop.getParent();
        while (owner instanceof EntryType) {
            path = owner.getName() + "." + path;
            owner = ((EntryType) owner).getParent();
        }
        return path;
    }

    private static String scriptOf(String var, String op, Object value) {
        if ("in".equals(op)) {
            List<String> eqs = new ArrayList<>();
            for (Object v : (Iterable<?>) value) {
                eqs.add(var + " == " + literal(v));
            }
            return eqs.isEmpty() ? "false" : "(" + String.join(" or ", eqs) + ")";
        }
        return var + " " + ("=".equals(op) ? "==" : op) + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v == null || v instanceof Boolean) {
            return String.valueOf(v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString() + "B";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return "'" + v.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
