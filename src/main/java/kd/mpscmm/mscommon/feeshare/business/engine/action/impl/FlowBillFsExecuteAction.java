/*
 * Workflow variant of bill fee-share execution: it skips when the base class would skip or when
 * the context has no match groups, and otherwise runs each group through a new
 * FlowFeeShareGroupExecutor.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import kd.mpscmm.mscommon.feeshare.business.engine.executor.AbstractFeeShareGroupExecutor;
import kd.mpscmm.mscommon.feeshare.business.engine.executor.FlowFeeShareGroupExecutor;

import org.apache.commons.collections.CollectionUtils;

/**
 * 工作流单据分摊执行行为
 */
public class FlowBillFsExecuteAction extends AbstractBillFsExecuteAction {

    @Override
    protected boolean isSkipAction() {
        return super.isSkipAction()
                || CollectionUtils.isEmpty(getExecuteContext().getMatchGroupMap());
    }

    @Override
    protected AbstractFeeShareGroupExecutor getWfGroupExecutor() {
        return new FlowFeeShareGroupExecutor();
    }
}
