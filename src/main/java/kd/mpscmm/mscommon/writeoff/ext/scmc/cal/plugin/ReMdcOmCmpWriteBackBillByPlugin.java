/*
 * Names write-off type 3003 as the only type this distributed-transaction reverse plug-in serves.
 * It keeps the interface's empty kdtxUnWriteOff, so it takes part by type alone.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 委外完工核销反核销回写单据
 */
public class ReMdcOmCmpWriteBackBillByPlugin implements IKdtxUnWfPlugin {

    /** 适用的核销类别 */
    private static final Long WF_TYPE_ID = 3003L;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WF_TYPE_ID);
    }
}
