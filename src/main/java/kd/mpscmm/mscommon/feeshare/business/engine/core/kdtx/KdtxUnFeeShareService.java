/*
 * Runs the final reversal steps for records grouped by fee share type id: the KDTX reversal
 * plugins, then deleting the records and their snapshots, then the rollback SQL batches per route.
 * Type configs come from wfTypeMap, which must hold every type id found in the record map. One
 * plugin factory instance serves all three steps.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反分摊的最终一致性阶段：执行反分摊KDTX插件、删除分摊记录、回退反写的单据。<br>
 * 没有分布式事务服务，各任务在当前事务中依次执行。
 */
public class KdtxUnFeeShareService {

    private final Map<Long, FeeShareTypeConfig> wfTypeMap;

    /** 是否冲销范本 */
    private final boolean isCa;

    private final UnFsPluginExtFactory unFsPluginExtFactory = new UnFsPluginExtFactory();

    /**
     * @param businessInfos 互斥实例信息 "实体#id"
     * @param wfTypeMap 分摊类别配置，按id
     * @param isManual 是否手工
     * @param isCa 是否冲销范本
     */
    public KdtxUnFeeShareService(Set<String> businessInfos, Map<Long, FeeShareTypeConfig> wfTypeMap, boolean isManual,
        boolean isCa) {
        this.wfTypeMap = wfTypeMap;
        this.isCa = isCa;
    }

    /**
     * 执行适用于各分摊类别的反分摊KDTX插件
     */
    public void kdtxUnWfPlugin(Map<Long, List<DynamicObject>> recordMap) {
        for (Map.Entry<Long, List<DynamicObject>> records : recordMap.entrySet()) {
            // Plugins are looked up by type id, so a type with no plugin skips this step.
            for (IKdtxUnWfPlugin plugin : unFsPluginExtFactory.kdtxBackWfPlugin(records.getKey())) {
                plugin.kdtxUnWriteOff(records.getValue());
            }
        }
    }

    /**
     * 删除分摊记录及其单据行的分摊快照
     */
    public void kdtxDeleteWriteOffRecord(Map<Long, List<DynamicObject>> recordMap) {
        for (Map.Entry<Long, List<DynamicObject>> records : recordMap.entrySet()) {
            // Runs before the delete, while the records still exist, and is given the isCa flag.
            unFsPluginExtFactory.beforeWfRecordDelete(records.getValue(), records.getKey(), isCa);
            List<Object> recordIds = new ArrayList<>(records.getValue().size());
            for (DynamicObject record : records.getValue()) {
                recordIds.add(record.getPkValue());
            }
            // A type id missing from wfTypeMap leaves typeConfig null, and the next line throws
            // NullPointerException.
            FeeShareTypeConfig typeConfig = wfTypeMap.get(records.getKey());
            // Records are deleted by id from the type's own record entity.
            DeleteServiceHelper.delete(typeConfig.getRecordNum(), new QFilter("id", "in", recordIds).toArray());
            // A new context is enough here, since deleteRecordSnapShoots needs only the type id.
            // Once this commits, the quantity these records held can be shared again.
            new FeeShareSnapshotContext(typeConfig).deleteRecordSnapShoots(records.getValue());
        }
    }

    /**
     * 按数据库路由执行回退SQL，再执行回退结束的扩展
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> backSqls,
        Map<Long, List<DynamicObject>> recordMap) {
        for (Map.Entry<String, Map<String, List<Object[]>>> routeSqls : backSqls.entrySet()) {
            DBRoute route = new DBRoute(routeSqls.getKey());
            for (Map.Entry<String, List<Object[]>> sql : routeSqls.getValue().entrySet()) {
                DB.executeBatch(route, sql.getKey(), sql.getValue());
            }
            // Inside the route loop, so endWriteBack runs for every type after each route's SQL.
            // Two routes and three types give six calls.
            for (Map.Entry<Long, List<DynamicObject>> records : recordMap.entrySet()) {
                unFsPluginExtFactory.endWriteBack(routeSqls.getKey(), records.getValue(), records.getKey());
            }
        }
    }
}
