package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Extension point of the write-off's distributed-transaction phase.
 */
public interface IKdtxWfPlugin extends IWriteOffBasePlugin {

    /**
     * @param wfRecords the saved write-off records
     * @param params one parameter map per record
     */
    void kdtxWriteOff(List<DynamicObject> wfRecords, List<Map<String, Object>> params);
}
