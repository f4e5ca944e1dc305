package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 分摊的最终一致性阶段：保存分摊记录、反写单据、执行KDTX插件。<br>
 * 没有分布式事务服务，各任务在当前事务中依次执行；每个任务在分摊日志中记一行任务记录。
 */
public class KdtxFeeShareService {

    private final Set<String> businessInfos;

    private final FeeShareTypeConfig typeConfig;

    private FeeShareLogInfo writeOffLog;

    public KdtxFeeShareService(Set<String> businessInfos, FeeShareTypeConfig typeConfig, boolean isManual,
        FeeShareExecuteContext executeContext) {
        this.businessInfos = businessInfos;
        this.typeConfig = typeConfig;
    }

    public void setWriteOffLog(FeeShareLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    /**
     * 保存分摊记录
     */
    public void kdtxWriteOffRecord(FeeShareTypeConfig typeConfig, List<DynamicObject> records) {
        runTask("kdtxWriteOffRecord", typeConfig.getRecordNum(),
            () -> SaveServiceHelper.save(records.toArray(new DynamicObject[0])));
    }

    /**
     * 按数据库路由执行反写SQL
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> writeBackSqls,
        Map<Long, List<Long>> snapShootIdMap, Map<Long, List<DynamicObject>> records) {
        runTask("kdtxBackWriteBill", snapShootIdMap, () -> {
            for (Map.Entry<String, Map<String, List<Object[]>>> routeSqls : writeBackSqls.entrySet()) {
                DBRoute route = new DBRoute(routeSqls.getKey());
                for (Map.Entry<String, List<Object[]>> sql : routeSqls.getValue().entrySet()) {
                    DB.executeBatch(route, sql.getKey(), sql.getValue());
                }
            }
        });
    }

    /**
     * 执行适用于本分摊类别的KDTX插件
     */
    public void kdtxWfPlugin(List<DynamicObject> records, List<Map<String, Object>> params) {
        List<IKdtxWfPlugin> plugins = DefaultStandardPluginFactory.getKDTXWfPlugin();
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPluginProxy().getPlugins());
        for (IKdtxWfPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                runTask(plugin.getClass().getName(), params, () -> plugin.kdtxWriteOff(records, params));
            }
        }
    }

    private void runTask(String taskName, Object reqInfo, Runnable task) {
        if (writeOffLog == null) {
            task.run();
            return;
        }
        Long taskId = writeOffLog.addTaskEntry(taskName, getClass().getName(), typeConfig.getRecordNum(),
            String.join(",", businessInfos), reqInfo);
        task.run();
        for (DynamicObject taskEntry : writeOffLog.getWfLogObj().getDynamicObjectCollection("entryentity")) {
            if (taskEntry.getLong("id") == taskId) {
                taskEntry.set("taskstatus", "S");
                taskEntry.set("taskexectime", new Date());
            }
        }
    }
}
