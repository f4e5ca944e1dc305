/*
 * Chooses the record-generation strategy for a fee-share type from its record template and gives
 * it the execute context. Each call returns a new strategy that is ready to use.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl.AbstractFeeShareRecordStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl.FeeShareUpDownRecordStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl.ShareRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 按分摊记录模板选择生成记录的策略
 */
public class FeeShareRecordStrategyFactory {

    public static AbstractFeeShareRecordStrategy getStrategy(FeeShareTypeConfig typeConfig,
        FeeShareExecuteContext executeContext) {
        AbstractFeeShareRecordStrategy strategy;
        // Only the up-down template gets FeeShareUpDownRecordStrategy. Any other template value,
        // including null, falls back to ShareRecordStrategy.
        if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
            strategy = new FeeShareUpDownRecordStrategy();
        } else {
            strategy = new ShareRecordStrategy();
        }
        strategy.setExecuteContext(executeContext);
        return strategy;
    }
}
