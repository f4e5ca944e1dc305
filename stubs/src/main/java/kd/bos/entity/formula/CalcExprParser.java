// Stand-in for the host platform's API (kd.bos): evaluates an expression, pulling each variable through the context.
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.function.FuncDef;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

public class CalcExprParser {

    public static Object getExpressionValue(String expr, ExpressionContext context, FunctionManage functions) {
        Map<String, Object> vars = new HashMap<>();
        for (String var : FormulaEngine.extractVariables(expr)) {
            OutValue<Object> out = new OutValue<>();
            if (context.tryGetValue(var, out)) {
                vars.put(var, out.get());
            }
        }
        List<UDFunction> udfs = new ArrayList<>();
        for (String name : new BOSExpression(expr).getFuncs()) {
            FuncDef def = functions.getFuncMap().get(name);
            if (def != null) {
                udfs.add(def.getInstance(context));
            }
        }
        return FormulaEngine.execExcelFormula(expr, vars, udfs.toArray(new UDFunction[0]));
    }
}
