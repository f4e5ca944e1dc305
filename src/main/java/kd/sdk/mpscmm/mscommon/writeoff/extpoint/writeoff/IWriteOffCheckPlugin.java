package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Checks a write-off record bill before it is saved.
 */
public interface IWriteOffCheckPlugin extends IWriteOffBasePlugin {

    /**
     * @return false when the record bill must not be saved
     */
    boolean check(DynamicObject recordBill);

    /**
     * The same check, reporting a failure only through the result.
     */
    boolean checkWithoutException(DynamicObject recordBill);
}
