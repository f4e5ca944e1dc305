// Stand-in for the host platform's API (kd.bos): an expression with the variables and function names it uses.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private static final Pattern CALL = Pattern.compile("(?<![\\w.:])([A-Za-z_]\\w*)\\s*\\(");

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expr)));
    }

    public Set<String> getFuncs() {
        Set<String> funcs = new LinkedHashSet<>();
        Matcher m = CALL.matcher(expr);
        while (m.find()) {
            funcs.add(m.group(1));
        }
        return funcs;
    }
}
