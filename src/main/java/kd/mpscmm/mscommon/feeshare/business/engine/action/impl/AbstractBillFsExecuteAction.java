/*
 * Executes fee sharing for the match groups held on the execute context. Groups are bucketed by
 * fee-share type ID and the types are ordered by priority. For each type, the groups and their
 * source bills are put on that type's context before four step actions run through
 * ActionProcessor. After all types finish, the collected logs are saved and passed to each log's
 * plugin proxy, and subclasses only supply the group executor used by the core step.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step.FeeShareCoreSetpAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step.HintQueryBillSetpAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step.UpdateFeeShareNumberSetpAction;
import kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.executor.AbstractFeeShareGroupExecutor;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareLogHelper;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FeeSharePluginProxy;
import kd.mpscmm.mscommon.writeoff.business.engine.action.ActionProcessor;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

public abstract class AbstractBillFsExecuteAction extends AbstractFeeShareAction{

    private final static Log logger = LogFactory.getLog(AbstractBillFsExecuteAction.class);
    @Override
    protected void doAction() {
        // Bucketing comes first because the sort and the per-type loop both work from this map's
        // key set, so a type with no groups is never executed.
        Map<Long, List<FeeShareMatchGroup>> typeToScheme = getTypeToScheme();
        List<Long> feeShareType = sortWriteOffType(typeToScheme.keySet());
        doGoupeWriteOff(typeToScheme, feeShareType);

        List<FeeShareLogInfo> logs = getExecuteContext().getLogs();
        // Logs are saved before the plugin views run, so a plugin failure below comes after
        // saving.
        FeeShareLogHelper.saveLogs(logs);
        try {
            for (FeeShareLogInfo log : logs) {
                FeeSharePluginProxy pluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(log.getTypeConfig());
                pluginProxy.viewWfLog(Collections.singletonList(log.getWfLogObj()));
            }
        }
        catch (Exception e) {
            // 不影响主流程
            logger.error("分摊日志扩展插执行报错"+e.getMessage());
        }

    }

    /**
     * 按分摊类别归类匹配分组
     *
     * @return 分摊类别ID对应的匹配分组
     */
    private Map<Long, List<FeeShareMatchGroup>> getTypeToScheme() {
        List<FeeShareMatchGroup> groupMap = getExecuteContext().getMatchGroupMap();
        Map<Long, List<FeeShareMatchGroup>> tsMatchGroup = new HashMap<>(16);
        // Example: groups of types 1, 2, 1 give {1=[g1, g3], 2=[g2]}, each group added in list
        // order.
        for (FeeShareMatchGroup group : groupMap) {
            Long typeId = group.getTypeConfig().getId();
            MapUtils.mapGetListValue(tsMatchGroup, typeId).add(group);
        }
        return tsMatchGroup;
    }

    /**
     * 分摊类别按优先级排序
     *
     * @param wfTypeIds 分摊类别ID集合
     * @return 排序后的分摊类别ID
     */
    private List<Long> sortWriteOffType(Collection<Long> wfTypeIds) {
        List<Long> sortWfTypeIds = new ArrayList<>(wfTypeIds);
        // Zero or one type needs no comparison, so no config lookups are made.
        if (wfTypeIds.size() <= 1) {
            return sortWfTypeIds;
        }

        sortWfTypeIds.sort(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                FeeShareTypeConfig wfType1 = getConfigManager().getWfTypeConfigById(o1);
                FeeShareTypeConfig wfType2 = getConfigManager().getWfTypeConfigById(o2);
                // The lower priority value sorts first and is therefore executed first.
                return wfType1.getPriority().compareTo(wfType2.getPriority());
            }
        });

        return sortWfTypeIds;
    }

    private void doGoupeWriteOff(Map<Long, List<FeeShareMatchGroup>> typeToScheme, List<Long> feeShareType) {

        for (Long wfTypeId : feeShareType) {
            FeeShareTypeContext typeContext = getExecuteContext().getTypeContext(wfTypeId);

            // Never null here because every ID in feeShareType came from this map's keys.
            List<FeeShareMatchGroup> groups = typeToScheme.get(wfTypeId);

            typeContext.setMatchGroup(groups);

            //这里将数据加到日志单级缓存中
            for (FeeShareMatchGroup group : groups) {
                List<FeeShareObject> feeShareObjects = group.getFeeShareObjects();
                for (FeeShareObject feeShareObject : feeShareObjects) {
                    FeeShareLogInfo feeShareLog = typeContext.getWriteOffLog();
                    FeeShareObjectBase feeShareObjectBase = feeShareObject.getFeeShareObjectBase();
                    // Records each source bill's type key, number and primary key in the type's
                    // log before the steps run.
                    feeShareLog.addSrcBillInfo(typeContext.getBillTypeKey(), feeShareObjectBase.getBillNo(), feeShareObjectBase.getBillPk());
                }
            }

            // A fresh step list per type, so no step instance carries state from one type to the
            // next.
            List<AbstractFeeShareStepAction> actions = getSetpActions();
            log.info("分摊平台执行分摊——分摊类别：【" + typeContext.getTypeConfig().getName() + "】开始");
            new ActionProcessor(actions).doProcess(typeContext);
            // Cached hint data is cleared once this type's steps finish, before the next type
            // starts.
            typeContext.getHintDataLoader().clearCachedData();
            log.info("分摊平台执行分摊——分摊类别：【" + typeContext.getTypeConfig().getName() + "】结束");

        }
    }

    private List<AbstractFeeShareStepAction> getSetpActions() {

        // Steps run in this order: UpdateFeeShareNumberSetpAction, HintQueryBillSetpAction,
        // FeeShareCoreSetpAction with getWfGroupExecutor(), then WriteBackBillSetpAction.
        List<AbstractFeeShareStepAction> actions = new ArrayList<>();
        actions.add(new UpdateFeeShareNumberSetpAction());
        actions.add(new HintQueryBillSetpAction());
        actions.add(new FeeShareCoreSetpAction(getWfGroupExecutor()));
        actions.add(new WriteBackBillSetpAction());

        return actions;
    }

    @Override
    protected void handleException(Exception e) {
        super.handleException(e);

        List<FeeShareLogInfo> logs = getExecuteContext().getErrorLogs();
        FeeShareLogHelper.saveLogsWithExeption(logs, e);
    }

    /**
     * Supplies the group executor for the core step; called once per fee-share type.
     */
    protected abstract AbstractFeeShareGroupExecutor getWfGroupExecutor();


}
