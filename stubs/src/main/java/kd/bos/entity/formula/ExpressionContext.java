// Stand-in for the host platform's API (kd.bos): supplies the value of an expression variable (false = not found).
package kd.bos.entity.formula;

public abstract class ExpressionContext {

    public abstract Boolean tryGetValue(String var, OutValue<Object> out);
}
