/*
 * Runs flow-mode matching group by group. Each match group's objects pass a filter plugin, and
 * then every match relation started by the group's bill runs in order. Only groups whose relations
 * all return objects are sent to the share strategy, all in one batch. A failing relation logs a
 * result code, records an info message against the group's objects and clears matchObj; that group
 * is skipped while the other groups continue.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.FeeShareBillMatcher;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 流程分摊执行：每个匹配组按匹配规则匹配分摊对象，准备好的组交给分摊策略执行。
 * 流程分摊不支持无条件方案（分组时已排除）。
 */
public class FlowFeeShareGroupExecutor extends AbstractFeeShareGroupExecutor {

    /**
     * Groups are prepared one after another and collected. doFeeShare runs once for all survivors
     * after the trace span has closed, and does not run at all if none survive.
     */
    @Override
    public void doExecute(List<FeeShareMatchGroup> matchObjGroups) {
        List<FeeShareHandleGroup> writeOffDispatchers = new ArrayList<>(16);
        // The span covers matching only. Try-with-resources closes it even if a matcher throws.
        try (TraceSpan ignored = Tracer.create("WriteOff-Matcher", "executeFlowMatch")) {
            for (FeeShareMatchGroup writeOffMatchGroup : matchObjGroups) {
                List<FeeShareObject> writeOffObjects = writeOffMatchGroup.getFeeShareObjects();
                // 插件：核销过滤
                this.getExecuteContext().getPluginFactory().createFilterPluginProxy(this.getTypeConfig())
                        .filterObjCondition(writeOffObjects);
                // The check reads the same list that was passed to the filter plugin, so it sees
                // what the plugin removed. A group emptied this way is skipped without clearing
                // matchObj.
                if (CollectionUtils.isEmpty(writeOffObjects)) {
                    continue;
                }
                FeeShareHandleGroup queueGroup = new FeeShareHandleGroup(writeOffMatchGroup);
                // One failed group clears matchObj for the whole run, but later groups are still
                // processed.
                if (!createMatchQueue(queueGroup)) {
                    this.setMatchObj(Boolean.FALSE);
                    continue;
                }
                writeOffDispatchers.add(queueGroup);
            }
        }
        if (!writeOffDispatchers.isEmpty()) {
            this.doFeeShare(writeOffDispatchers);
        }
    }

    /**
     * 按发起方为本组单据的匹配关系依次匹配，第一个匹配不到的关系返回 false
     */
    private boolean createMatchQueue(FeeShareHandleGroup dispatcher) {
        FeeShareMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        // Only relations whose promoter is this group's bill alias are run. If there are none, the
        // loop does nothing and the method returns true without setting any queue.
        List<FsMatchRelationConfig> relationConfigs = this.getMatchRule(writeOffMatchGroup)
                .getByPromoter(writeOffMatchGroup.getBillTypeConfig().getBillAlias());
        FeeShareLogInfo logInfo = this.getExecuteContext().getWriteOffLogByTypeId(this.getTypeConfig().getId());
        Long schemeId = writeOffMatchGroup.getSchemeConfig().getId();
        // Relations run in list order, and the first one with no objects ends the method, so later
        // relations are never tried.
        for (FsMatchRelationConfig matchRelationConfig : relationConfigs) {
            FeeShareBillMatcher writeOffBillMatcher =
                    FeeShareBillMatcher.create(writeOffMatchGroup, matchRelationConfig, getExecuteContext(), getHolder());
            List<FeeShareObject> matchObjects = writeOffBillMatcher.executeMatch();
            List<WriteOffMatchConditionInfo> matchCondition = writeOffBillMatcher.getWriteOffMatchConditionInfos();
            if (CollectionUtils.isEmpty(matchObjects)) {
                // Code B marks a relation whose matcher found nothing.
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchCondition,
                        writeOffBillMatcher.getMatchConditionQFilter(), "B");
                this.getExecuteContext().getExecuteInfo().addInfo(writeOffMatchGroup.getFeeShareObjects(), schemeId,
                        EngineLang.matchBillFail(writeOffMatchGroup, matchRelationConfig));
                return false;
            }
            // 插件：核销规则匹配
            this.getExecuteContext().getPluginFactory().createFilterPluginProxy(this.getTypeConfig())
                    .filterObjCondition(matchObjects);
            // This covers a matcher that found objects which the filter plugin then removed. It is
            // logged as code C with a different message from code B.
            if (CollectionUtils.isEmpty(matchObjects)) {
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchCondition,
                        writeOffBillMatcher.getMatchConditionQFilter(), "C");
                this.getExecuteContext().getExecuteInfo().addInfo(writeOffMatchGroup.getFeeShareObjects(), schemeId,
                        EngineLang.pluginFilterFail(writeOffMatchGroup, matchRelationConfig));
                return false;
            }
            // Code A marks a successful match, logged before the objects are handed to the group.
            logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchCondition,
                    writeOffBillMatcher.getMatchConditionQFilter(), "A");
            // Called once for each successful relation, in relation order.
            dispatcher.setMatchedQueues(matchObjects);
        }
        return true;
    }
}
