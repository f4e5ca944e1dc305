// Stand-in for the host platform's API (kd.bos): the option bag handed to an operation (no options are read here).
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
