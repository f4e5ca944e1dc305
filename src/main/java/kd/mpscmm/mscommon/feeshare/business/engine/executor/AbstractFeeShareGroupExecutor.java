/*
 * Base for executors that prepare fee-share handle groups and pass them to
 * FeeShareStrategyExecutor. init must run first, because it sets the type context that every
 * accessor reads and resets matchObj. Subclasses clear matchObj when a group fails to match,
 * implement doExecute, and send their prepared groups to doFeeShare.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.executor;

import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.FeeShareStrategyExecutor;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;

/**
 * 分摊分组执行器：为匹配组准备参与队列，再交给分摊策略执行
 */
public abstract class AbstractFeeShareGroupExecutor {

    private FeeShareTypeContext holder;

    /**
     * Stays TRUE until some group fails to match. init resets it so that a reused executor starts
     * over.
     */
    private Boolean matchObj = Boolean.TRUE;

    public void init(FeeShareTypeContext holder) {
        this.holder = holder;
        this.matchObj = Boolean.TRUE;
    }

    public abstract void doExecute(List<FeeShareMatchGroup> matchObjGroups);

    public boolean getMatchObj() {
        return matchObj;
    }

    public void setMatchObj(Boolean matchObj) {
        this.matchObj = matchObj;
    }

    public FeeShareTypeContext getHolder() {
        return holder;
    }

    public FeeShareExecuteContext getExecuteContext() {
        return holder.getExecuteContext();
    }

    public FeeShareTypeConfig getTypeConfig() {
        return holder.getTypeConfig();
    }

    /**
     * Looks up the match rule by the group's scheme match-rule id, limited to this executor's
     * fee-share type id.
     */
    public FsMatchRuleConfig getMatchRule(FeeShareMatchGroup matchGroup) {
        return getExecuteContext().getConfigManager()
            .getMatchRuleConfigById(matchGroup.getSchemeConfig().getMatchRuleId(), getTypeConfig().getId());
    }

    /**
     * 准备好的处理组交给分摊策略执行
     */
    protected void doFeeShare(List<FeeShareHandleGroup> handleGroups) {
        // The share rule is taken from the first handle group only and is used for every group in
        // the list. An empty list makes get(0) throw IndexOutOfBoundsException.
        FeeShareMatchGroup group = handleGroups.get(0).getGroup();
        ShareRuleConfig shareRuleConfig = group.getShareRuleConfig();
        // A share rule already set on the group is used first. Otherwise the rule is loaded by the
        // scheme's share-rule id.
        if (shareRuleConfig == null) {
            shareRuleConfig = getExecuteContext().getConfigManager()
                .getShareRuleConfigById(group.getSchemeConfig().getShareRuleId());
        }
        new FeeShareStrategyExecutor(holder, shareRuleConfig).feeShare(handleGroups);
    }
}
