/*
 * Picks and runs the fee-share strategy for one type. It uses the last plugin found for the type's
 * config, or the standard strategy when none is found. Template-based strategies first receive the
 * execute context, the type context as snapshot holder, the type config and the share rule config.
 * Every strategy then runs batchExecute over all queue groups, with its start and elapsed
 * milliseconds logged.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl.AbstractTemplateFeeShareStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl.StandardFeeShareStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.sdk.mpscmm.mscommon.feeshare.extpoint.IFeeShareStrategyPlugin;

/**
 * 核销策略 执行者
 */
public class FeeShareStrategyExecutor {

  private static final Log logger = LogFactory.getLog(FeeShareStrategyExecutor.class);

  // 分摊规则配置
  private final ShareRuleConfig shareRuleConfig;

  // 执行上下文信息
  private final FeeShareExecuteContext executeContext;

  // 核销类别 及上下文信息持有
  private final FeeShareTypeContext writeOffTypeContext;

  /**
   * The execute context is read from the type context once here and reused for every strategy this
   * executor injects.
   */
  public FeeShareStrategyExecutor(FeeShareTypeContext writeOffTypeContext,
      ShareRuleConfig shareRuleConfig) {
    this.writeOffTypeContext = writeOffTypeContext;
    this.executeContext = writeOffTypeContext.getExecuteContext();
    this.shareRuleConfig = shareRuleConfig;
  }

  public void feeShare(List<FeeShareHandleGroup> queueGroups) {
    FeeShareTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
    // 查找业务核销扩展，没有则用标准策略
    List<IFeeShareStrategyPlugin> plugins = FsPluginExtFactory.execute(typeConfig);
    // Both a null and an empty plugin list fall back to the standard strategy.
    if (plugins == null || plugins.isEmpty()) {
      doBatcFeeShare(new StandardFeeShareStrategy(), queueGroups);
    } else {
      // 只拿最后一个
      IFeeShareStrategyPlugin writeOffStrategy = plugins.get(plugins.size() - 1);
      doBatcFeeShare(writeOffStrategy, queueGroups);
    }
  }

  private void doBatcFeeShare(IFeeShareStrategyPlugin feeShareStrategy,
      List<FeeShareHandleGroup> queueGroups) {
    FeeShareTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
    // Only template subclasses receive the contexts and configs. Any other plugin runs with just
    // the queue groups.
    if (feeShareStrategy instanceof AbstractTemplateFeeShareStrategy) {
      AbstractTemplateFeeShareStrategy strategy = (AbstractTemplateFeeShareStrategy) feeShareStrategy;
      strategy.setExecuteContext(executeContext);
      strategy.setSnapShootHolder(writeOffTypeContext);
      strategy.setTypeConfig(typeConfig);
      strategy.setShareRuleConfig(shareRuleConfig);
    }
    // The timing covers only batchExecute. If it throws, the end log line is not written.
    long startTime = System.currentTimeMillis();
    logger.info(String.format("核销类别【%s】执行核销策略%s开始。", typeConfig.getName(), feeShareStrategy.getClass().getSimpleName()));
    feeShareStrategy.batchExecute(queueGroups);
    long endTime = System.currentTimeMillis();
    logger.info(String.format("核销类别【%s】执行核销策略%s结束，耗时%sms。", typeConfig.getName(),
        feeShareStrategy.getClass().getSimpleName(), endTime - startTime));
  }

}
