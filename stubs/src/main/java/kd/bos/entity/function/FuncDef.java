// Stand-in for the host platform's API (kd.bos): a registered function definition that makes function instances.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface FuncDef {

    BOSUDFunction getInstance(ExpressionContext context);
}
