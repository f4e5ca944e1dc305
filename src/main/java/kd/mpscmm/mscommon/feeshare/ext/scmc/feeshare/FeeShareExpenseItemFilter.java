package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare;

import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 费用分摊的费用项目过滤，适用于实际、暂估费用分摊。
 * No setting in this project names the expense items to drop, so here it drops none.
 */
public class FeeShareExpenseItemFilter implements IFilterPlugin {

    @Override
    public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }
}
