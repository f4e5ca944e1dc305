// Stand-in for the host platform's API (kd.bos): a function a formula can call by name.
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... args);
}
