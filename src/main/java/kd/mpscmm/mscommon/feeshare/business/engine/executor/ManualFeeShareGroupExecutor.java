/*
 * Prepares and runs manual fee sharing for a list of match groups. For each group, the filter
 * plugin first trims the group's objects, and groups left empty are skipped. Next, participant
 * queues are built from the manual groups held in the execute context. If the scheme has no
 * conditions, every manual group's objects are queued. Otherwise each relation configured for the
 * group's bill alias is matched against the manual group with the same target alias, and each
 * outcome is logged under "A", "B" or "C". Groups whose queues were all built are collected and
 * passed to doFeeShare together in one call.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.FeeShareBillMatcher;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

import org.apache.commons.collections.CollectionUtils;

public class ManualFeeShareGroupExecutor extends AbstractFeeShareGroupExecutor {
    @Override
    public void doExecute(List<FeeShareMatchGroup> matchObjGroups) {
        FeeShareLogInfo writeOffLog = this.getExecuteContext().getWriteOffLogByTypeId(this.getTypeConfig().getId());
        FeeShareMatchGroup wfMatchGroup = matchObjGroups.get(0);
        List<FeeShareHandleGroup> writeOffDispatchers = new ArrayList<>(16);
        // The trace span covers only queue preparation; doFeeShare runs after the span is closed.
        try (TraceSpan ignored = Tracer.create("WriteOff-Matcher", "executeManualMatch")) {
            for (FeeShareMatchGroup writeOffMatchGroup : matchObjGroups) {
                FeeShareHandleGroup queueGroup = new FeeShareHandleGroup(writeOffMatchGroup);
                List<FeeShareObject> writeOffObjects = writeOffMatchGroup.getFeeShareObjects();

                // 插件：核销过滤
                this.getExecuteContext().getPluginFactory().createFilterPluginProxy(this.getTypeConfig())
                        .filterObjCondition(writeOffObjects);
                // The check comes after the plugin call because the plugin may remove objects from
                // this list. A group the plugin empties is skipped without calling
                // setMatchObj(false).
                if (CollectionUtils.isEmpty(writeOffObjects)) {
                    continue;
                }

                // 获取手工分摊的参与对象分组
                List<FeeShareManualGroup> manualGroups = this.getExecuteContext().getWriteOffManualGroups();
                // 准备参与对象
                if (!createParticipantQueues(queueGroup, manualGroups)) {
                    // A failed participant match only marks the run as unmatched and drops this
                    // group; later groups are still prepared.
                    this.setMatchObj(Boolean.FALSE);
                    continue;
                }
                writeOffDispatchers.add(queueGroup);
            }
        }
        // doFeeShare is skipped entirely when no group produced participant queues.
        if (!writeOffDispatchers.isEmpty()) {
            this.doFeeShare(writeOffDispatchers);
        }
    }

    /**
     * Returns false only when rule matching fails; a scheme with no conditions always succeeds.
     */
    private boolean createParticipantQueues(FeeShareHandleGroup dispatcher, List<FeeShareManualGroup> manualGroups) {
        FsSchemeConfig schemeConfig = dispatcher.getGroup().getSchemeConfig();
        // 无条件核销
        if (schemeConfig.isNoCondition()) {
            this.noConditionMatchQueue(dispatcher, manualGroups);
            return true;
        }
        // 规则匹配
        return this.createMatchQueue(dispatcher, manualGroups);
    }

    /**
     * Queues the objects of each manual group in list order with no rule matching, calling
     * setMatchedQueues once per manual group.
     */
    protected void noConditionMatchQueue(FeeShareHandleGroup dispatcher, List<FeeShareManualGroup> manualGroups) {
        FeeShareMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        ShareRuleBillConfig shareRuleBillConfig = writeOffMatchGroup.getShareRuleBillConfig();
        for (int i = 0; i < manualGroups.size(); i++) {
            FeeShareManualGroup feeShareManualGroup = manualGroups.get(i);
            //分摊设置
            if (shareRuleBillConfig != null) {
                feeShareManualGroup.initFeeShareObject(shareRuleBillConfig);
            }
            List<FeeShareObject> feeShareObjects = feeShareManualGroup.getFeeShareObjects();
            dispatcher.setMatchedQueues(feeShareObjects);
        }
    }

    /**
     * Walks the relations whose promoter is this group's bill alias, in order, and returns false
     * on the first relation that cannot be matched. Queues already set on the dispatcher by
     * earlier relations stay there, but doExecute does not add a dispatcher that returned false.
     * With no relations configured, nothing is queued and the method returns true.
     */
    protected boolean createMatchQueue(FeeShareHandleGroup dispatcher, List<FeeShareManualGroup> manualGroups) {
        FeeShareMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        FeeShareBillConfig billTypeConfig = writeOffMatchGroup.getBillTypeConfig();
        List<FsMatchRelationConfig> relationConfigs = this.getMatchRule(writeOffMatchGroup)
                .getByPromoter(billTypeConfig.getBillAlias());
        //核销日志
        FeeShareLogInfo logInfo = this.getExecuteContext().getWriteOffLogByTypeId(writeOffMatchGroup.getTypeConfig().getId());
        for (int i = 0; i < relationConfigs.size(); i++) {
            FsMatchRelationConfig matchRelationConfig = relationConfigs.get(i);
            String targetBillTypeKey = matchRelationConfig.getTargetBillTypeKey();
            // Takes the first manual group whose bill alias equals the relation's target key. Any
            // later group with the same alias is never used.
            FeeShareManualGroup group = manualGroups.stream().filter(n -> targetBillTypeKey.equals(n.getBillTypeConfig().getBillAlias())).findFirst().orElse(null);
            // A relation with no participating manual group fails without writing a match log.
            if (group == null) {
                return false;
            }
            FeeShareBillMatcher writeOffBillMatcher =
                    FeeShareBillMatcher.create(writeOffMatchGroup, matchRelationConfig, getExecuteContext(), getHolder());
            // 添加参与分组的基本过滤信息
            writeOffBillMatcher.addFilters(group.getFilter());
            writeOffBillMatcher.setCurMainFieldValueMap(group.getCurMainFieldValueMap());

            // 使用规则对主关联单据进行匹配(匹配的结果是模型单据过滤)
            List<FeeShareObject> matchObjects = writeOffBillMatcher.executeMatch();
            List<WriteOffMatchConditionInfo> matchchCondition = writeOffBillMatcher.getWriteOffMatchConditionInfos();
            // Code "B" records that the rule itself found no counterpart objects.
            if (CollectionUtils.isEmpty(matchObjects)) {
                // 参与方存在有一方为空
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchchCondition,
                        writeOffBillMatcher.getMatchConditionQFilter(), "B");
                return false;
            }

            // 插件：核销规则匹配
            this.getExecuteContext().getPluginFactory().createFilterPluginProxy(this.getTypeConfig())
                    .filterObjCondition(matchObjects);

            // Code "C" records that matches existed but the plugin filtered all of them out; "A"
            // below records a successful match.
            if (CollectionUtils.isEmpty(matchObjects)) {
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchchCondition,
                        writeOffBillMatcher.getMatchConditionQFilter(), "C");
                return false;
            }
            logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchchCondition,
                    writeOffBillMatcher.getMatchConditionQFilter(), "A");
            // 记录匹配的结果
            dispatcher.setMatchedQueues(matchObjects);
        }
        return true;
    }
}
