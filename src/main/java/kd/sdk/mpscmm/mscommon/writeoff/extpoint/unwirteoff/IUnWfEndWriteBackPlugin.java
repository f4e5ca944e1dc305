package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * Called after a reverse write-off has written the bills back.
 */
public interface IUnWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    /**
     * @param dbRouteKey database route of the written bills
     * @param records    write-off records being reversed
     */
    void endWriteBack(String dbRouteKey, List<DynamicObject> records);
}
