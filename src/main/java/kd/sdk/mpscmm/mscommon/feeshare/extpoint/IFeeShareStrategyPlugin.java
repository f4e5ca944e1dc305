package kd.sdk.mpscmm.mscommon.feeshare.extpoint;

import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * The fee-share strategy: shares the amounts of the prepared groups.
 */
public interface IFeeShareStrategyPlugin extends IWriteOffBasePlugin {

    /**
     * @param groups the groups to share, each ready to be shared
     */
    void batchExecute(List<FeeShareHandleGroup> groups);
}
