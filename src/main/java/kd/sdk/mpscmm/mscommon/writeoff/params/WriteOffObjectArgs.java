/*
 * Wraps one write-off object for plug-ins. The object is held by reference, so changes made
 * through the getter reach the object itself.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * A write-off object as handed to plug-ins.
 */
public class WriteOffObjectArgs {

    private final WriteOffObjectBase writeOffObjectBase;

    public WriteOffObjectArgs(WriteOffObjectBase writeOffObjectBase) {
        this.writeOffObjectBase = writeOffObjectBase;
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }
}
