/*
 * Registers the unwrite-off KDTX extension for the actual and estimated fee-share types and
 * supplies only their type ids.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 实际、暂估费用分摊的反分摊KDTX插件（FeeShareBackBillByPlugin的反向）
 */
public class ReFeeShareBackBillByPlugin implements IKdtxUnWfPlugin {

    /**
     * Returns the same two type ids as FeeShareBackBillByPlugin, so the forward and reverse
     * plugins apply to the same types.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }
}
