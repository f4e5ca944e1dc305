package kd.mpscmm.mscommon.feeshare.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 实际、暂估费用分摊反分摊前的成本核算检查。
 * The costing application is not part of this project, so here nothing is checked.
 */
public class FeeShareInvokeCalPlugin {

    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }

    /**
     * 分摊时没有记录交给成本核算（见 FeeShareBackBillByPlugin），反分摊无需检查
     */
    public void check(List<DynamicObject> records) {
    }
}
