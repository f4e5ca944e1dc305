package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Extension point of the reverse write-off's distributed-transaction phase.
 */
public interface IKdtxUnWfPlugin extends IWriteOffBasePlugin {

    /**
     * @param wfRecords the write-off records being reversed, before they are deleted
     */
    default void kdtxUnWriteOff(List<DynamicObject> wfRecords) {
    }
}
