package kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 实际、暂估费用分摊的KDTX插件：分摊记录交给成本核算。
 * The costing application that takes the records is not part of this project, so here it hands on nothing.
 */
public class FeeShareBackBillByPlugin implements IKdtxWfPlugin {

    @Override
    public void kdtxWriteOff(List<DynamicObject> wfRecords, List<Map<String, Object>> params) {
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }
}
