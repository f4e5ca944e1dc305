/*
 * Runs the final steps of a fee share run for one type, each through runTask: saving the share
 * records, running the write-back SQL batches per database route, and calling each KDTX plugin set
 * for the type. When a log is set, each task gets a task line, and a commit listener marks that
 * line as success after a commit or as failed after a rollback. With no log, the task just runs. A
 * task's exception is passed on after its listener is registered.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareLogHelper;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 分摊的最终一致性阶段：保存分摊记录、反写单据、执行KDTX插件。<br>
 * 没有分布式事务服务，各任务在当前事务中依次执行；每个任务在分摊日志中记一行任务记录，事务结束后经FeeShareLogHelper更新其状态。
 */
public class KdtxFeeShareService {

    /**
     * Joined with commas into each task line, e.g. "A#1,A#2".
     */
    private final Set<String> businessInfos;

    private final FeeShareTypeConfig typeConfig;

    /**
     * Must be set through setWriteOffLog before the tasks run for them to be logged.
     */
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
        // The record bill number is logged as the request info, not the records themselves.
        runTask("kdtxWriteOffRecord", typeConfig.getRecordNum(),
            () -> SaveServiceHelper.save(records.toArray(new DynamicObject[0])));
    }

    /**
     * 按数据库路由执行反写SQL
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> writeBackSqls,
        Map<Long, List<Long>> snapShootIdMap, Map<Long, List<DynamicObject>> records) {
        // The snapshot ids are logged as the request info, so the task line shows which snapshots
        // this write-back belongs to.
        runTask("kdtxBackWriteBill", snapShootIdMap, () -> {
            // The outer key is the route name, the inner key a SQL statement, and the list its
            // parameter rows, run as one batch per statement.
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
        // The standard plugins come first in the list, followed by the plugins from the proxy.
        List<IKdtxWfPlugin> plugins = DefaultStandardPluginFactory.getKDTXWfPlugin();
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPluginProxy().getPlugins());
        for (IKdtxWfPlugin plugin : plugins) {
            // Only plugins whose type id list contains this type run, each as its own logged task
            // named by its class.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                runTask(plugin.getClass().getName(), params, () -> plugin.kdtxWriteOff(records, params));
            }
        }
    }

    private void runTask(String taskName, Object reqInfo, Runnable task) {
        // Without a log there is no task line and no listener.
        if (writeOffLog == null) {
            task.run();
            return;
        }
        // The line is added before the task runs, so a failing task still has a line to mark.
        long taskId = writeOffLog.addTaskEntry(taskName, getClass().getName(), typeConfig.getRecordNum(),
            String.join(",", businessInfos), reqInfo);
        try {
            task.run();
        } catch (RuntimeException e) {
            updateTaskLogOnEnd(taskId, e);
            throw e;
        }
        updateTaskLogOnEnd(taskId, null);
    }

    /**
     * 事务结束后（分摊日志已保存）更新任务行：提交时为成功，回滚时记录失败任务的异常
     */
    private static void updateTaskLogOnEnd(long taskId, Exception failure) {
        // Outside a transaction no listener can be added, so the line keeps the state addTaskEntry
        // gave it.
        if (!TX.inTX()) {
            return;
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                // A failed task has nothing to update on commit, and a successful one has nothing
                // to update on rollback.
                if (failure == null) {
                    FeeShareLogHelper.updateTaskLogSuccess(taskId);
                }
            }

            @Override
            public void onRollbacked() {
                if (failure != null) {
                    FeeShareLogHelper.updateTaskLogFail(taskId, failure);
                }
            }
        });
    }
}
