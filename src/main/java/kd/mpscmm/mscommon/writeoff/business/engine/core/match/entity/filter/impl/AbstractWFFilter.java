/*
 * Holds the log entry the factory sets and turns field, compare and value triples into
 * formula-engine text for the subclasses.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * Base of the match filters: holds the condition shown in the match log.
 */
public abstract class AbstractWFFilter implements IWFFilter {

    private WriteOffMatchConditionInfo info;

    public WriteOffMatchConditionInfo getInfo() {
        return info;
    }

    public void setInfo(WriteOffMatchConditionInfo info) {
        this.info = info;
    }

    /**
     * The expression of "field compare value": "=" becomes "==", "in" / "not in" a chain of
     * equalities over the values. A field that is a number (as "1" in "1 != 1") stays a number.
     */
    protected static String toExpression(String field, String compare, Object value) {
        // Example: field a with in [1, 2] gives "(a == 1 or a == 2)", and not in gives "(a != 1
        // and a != 2)".
        if ("in".equals(compare) || "not in".equals(compare)) {
            boolean in = "in".equals(compare);
            List<String> parts = new ArrayList<>();
            for (Object v : values(value)) {
                parts.add(field + (in ? " == " : " != ") + literal(v));
            }
            if (parts.isEmpty()) {
                // With no values, "in" matches nothing and gives "false", while "not in" matches
                // everything and gives "true".
                return String.valueOf(!in);
            }
            return "(" + String.join(in ? " or " : " and ", parts) + ")";
        }
        // Compares other than "=" and "<>", such as ">", pass through unchanged.
        String op = "=".equals(compare) ? "==" : "<>".equals(compare) ? "!=" : compare;
        return field + " " + op + " " + literal(value);
    }

    /**
     * Turns a collection, an array or a single value into a list, so "in" also accepts a lone
     * value.
     */
    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            // Reflection reads primitive arrays such as long[] as well as object arrays.
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            // A lone null becomes a one-item list, so "in" with null gives "(a == null)".
            values.add(value);
        }
        return values;
    }

    private static String literal(Object value) {
        if (value == null || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof BigDecimal) {
            // The "B" suffix marks a BigDecimal literal, and toPlainString avoids exponent
            // notation, e.g. 1E+3 becomes "1000B".
            return ((BigDecimal) value).toPlainString() + "B";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Backslashes are escaped before quotes, so the escapes added for quotes are not doubled:
        // O'Brien becomes 'O\'Brien'.
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
