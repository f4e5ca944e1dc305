package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Checks run before write-off records are reversed.
 */
public interface IUnWriteOffCheckPlugin extends IWriteOffBasePlugin {

    /**
     * @param record write-off record to reverse
     * @return false to refuse the reverse
     */
    boolean check(DynamicObject record);

    /**
     * Checks all records of one reverse together; a refusal is thrown.
     */
    void check(List<DynamicObject> records);
}
