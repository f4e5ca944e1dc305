/*
 * Runs manual fee share by giving the base execute action a ManualFeeShareGroupExecutor; the
 * action is skipped when the context holds no match groups.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import kd.mpscmm.mscommon.feeshare.business.engine.executor.AbstractFeeShareGroupExecutor;
import kd.mpscmm.mscommon.feeshare.business.engine.executor.ManualFeeShareGroupExecutor;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>手工拆分执行动作</p>
 */
public class ManualBillFsExecuteAction extends AbstractBillFsExecuteAction {

    @Override
    protected boolean isSkipAction() {
        return super.isSkipAction() || CollectionUtils.isEmpty(getExecuteContext().getMatchGroupMap());
    }

    @Override
    protected AbstractFeeShareGroupExecutor getWfGroupExecutor() {
        return new ManualFeeShareGroupExecutor();
    }
}
