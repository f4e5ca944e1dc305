// Stand-in for the host platform's API (kd.bos): formula variables and evaluation, handed to commons-jexl3 (dotted variables resolve as jexl "antish" names).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    // Decimal results stay BigDecimal (jexl would narrow whole values to Integer/Long).
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false)
            .permissions(JexlPermissions.UNRESTRICTED)
            .arithmetic(new JexlArithmetic(false) {
                @Override
                protected Number narrowBigDecimal(Object lhs, Object rhs, BigDecimal big) {
                    return big;
                }
            }).cache(256).create();

    public static String[] extractVariables(String expr) {
        return JEXL.createScript(expr).getVariables().stream().map(v -> String.join(".", v)).toArray(String[]::new);
    }

    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        return execExcelFormula(expr, vars, null);
    }

    /** A basedata value (DynamicObject) takes part by its primary key. */
    public static Object execExcelFormula(String expr, Map<String, Object> vars, UDFunction[] udfs) {
        MapContext context = new MapContext();
        vars.forEach((k, v) -> context.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        if (udfs != null) {
            for (UDFunction udf : udfs) {
                context.set(udf.getName(), udf);
            }
        }
        return JEXL.createScript(expr).execute(context);
    }
}
