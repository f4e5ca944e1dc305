// Stand-in for the host platform's API (kd.bos): a user-defined function of the function library.
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public interface BOSUDFunction extends UDFunction {
}
