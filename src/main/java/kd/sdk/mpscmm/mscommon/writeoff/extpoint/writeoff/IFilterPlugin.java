package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * Filters the write-off objects before they are matched.
 */
public interface IFilterPlugin extends IWriteOffBasePlugin {

    /**
     * @param writeOffObjects objects to filter; the plug-in removes the ones to leave out
     */
    void filterCondition(List<WriteOffObjectArgs> writeOffObjects);
}
