// Stand-in for the host platform's API (kd.bos): an expression context reading variables from a row model (none when null).
package kd.bos.entity.formula;

public class BOSExpressionContext extends ExpressionContext {

    private final RowDataModel model;

    public BOSExpressionContext(RowDataModel model) {
        this.model = model;
    }

    @Override
    public Boolean tryGetValue(String var, OutValue<Object> out) {
        Object value = model == null ? null : model.getValue(var);
        if (value == null) {
            return false;
        }
        out.set(value);
        return true;
    }
}
