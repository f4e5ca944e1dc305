/*
 * Collects what a fee share reversal must hand to the final-consistency service: write-off records
 * grouped by share type id, the type configs, and SQL grouped by database route and then by
 * statement text. doKdtx runs the work inside the caller's transaction or in a new one. exectKdtx
 * builds "entityName#pk" business keys and merges plugin-generated SQL into the collected SQL. It
 * then asks the service to reverse plugins, delete write-off records and write back bills, in that
 * sequence. Types should be registered with addWfType before doKdtx, since each record group's
 * type id is looked up in wfTypeMap.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.KdtxUnFeeShareService;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 记录最后一致性接口调用需要的参数<br>
 * 
 *
 */
public class BackFsKdtxParamHolder {
    private static final Log logger = LogFactory.getLog(BackFsKdtxParamHolder.class);
    private Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>(16);
    private Map<Long, List<DynamicObject>> recordMap = new HashMap<>(16);
    private Set<String> businessInfos = new HashSet<>(16);
    Map<Long, FeeShareTypeConfig> wfTypeMap = new HashMap<>(8);
    private UnFsPluginExtFactory unWfPluginExtFactory = new UnFsPluginExtFactory();

    /**
     * 执行最后一致性接口<br>
     */
    public void doKdtx() {
        // Inside an existing transaction the work joins it, so its effects commit or roll back
        // with the caller's. Otherwise a new transaction wraps it.
        if (TX.inTX()) {
            // 有事务，直接加入到当前事务处理
            exectKdtx();
        } else {
            // 没有事务，则新建事务处理
            TXHandle tx = TX.requiresNew();
            try {
                exectKdtx();
            } catch (Exception e) {
                // 标记事务需要回滚
                tx.markRollback();
                // The failure is rethrown after marking rollback so the caller still sees it. The
                // finally block closes the new transaction on both paths.
                throw e;
            } finally {
                // 关闭事务
                tx.close();
            }
        }
    }

    /**
     * 执行最终一致性接口<br>
     */
    private void exectKdtx() {
        long start = System.currentTimeMillis();
        // 构建单据actid
        buildBusinessKeys();
        KdtxUnFeeShareService service = new KdtxUnFeeShareService(businessInfos, wfTypeMap, false, false);
        // Merged before kdtxBackWriteBill receives sqlListMap, so SQL added through addSql and
        // plugin SQL are written back together.
        backPluginSql();
        // 执行单据反核销操作
        service.kdtxUnWfPlugin(recordMap);
        // 执行删除核销记录表操作
        service.kdtxDeleteWriteOffRecord(recordMap);
        // 执行反写插件sql
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间exectKdtx:" + (end - start) + "ms");
    }

    /**
     * 构建businessActid
     */
    private void buildBusinessKeys() {
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            List<DynamicObject> recordList = record.getValue();
            for (DynamicObject recordBill : recordList) {
                String recordType = recordBill.getDataEntityType().getName();
                // A record of entity type T with primary key 1001 yields "T#1001". The set drops a
                // key that repeats.
                businessInfos.add(recordType + "#" + recordBill.getPkValue());
            }
        }
    }

    /**
     * 按核销类型生成反写插件sql，并汇总到sqlListMap中暂存
     */
    private void backPluginSql() {
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            List<DynamicObject> value = record.getValue();
            Map<String, Map<String, List<Object[]>>> pluginSqlMap =
                this.getUnWfPluginExtFactory().buildBackSql(value, getWfType(wfTypeId));
            CommonUtils.buildSqlMap(sqlListMap, pluginSqlMap);
        }
    }

    /**
     * Groups parameter arrays by route key and then by SQL text. For example, two calls with route
     * r and statement S give {r: {S: [p1, p2]}}. The puts store newly created maps or lists and
     * simply re-store existing ones.
     */
    public void addSql(String dbRouteKey, String sql, Object[] param) {
        Map<String, List<Object[]>> stringListMap = sqlListMap.get(dbRouteKey);
        if (stringListMap == null) {
            stringListMap = new HashMap<>(16);
        }
        List<Object[]> objects = stringListMap.get(sql);
        if (objects == null) {
            objects = new ArrayList<>(16);
        }
        objects.add(param);
        stringListMap.put(sql, objects);
        sqlListMap.put(dbRouteKey, stringListMap);
    }

    public void addWfType(FeeShareTypeConfig typeConfig) {
        wfTypeMap.put(typeConfig.getId(), typeConfig);
    }

    /**
     * Only files the record under its config id. The config itself must also go through addWfType
     * for getWfType to find it.
     */
    public void addWfRecord(DynamicObject record, FeeShareTypeConfig config) {
        List<DynamicObject> typeRecords = recordMap.get(config.getId());
        if (typeRecords == null) {
            typeRecords = new ArrayList<>(16);
        }
        typeRecords.add(record);
        recordMap.put(config.getId(), typeRecords);
    }

    private FeeShareTypeConfig getWfType(Long typeId) {
        return wfTypeMap.get(typeId);
    }

    public Map<String, Map<String, List<Object[]>>> getSqlListMap() {
        return sqlListMap;
    }

    public void setSqlListMap(Map<String, Map<String, List<Object[]>>> sqlListMap) {
        this.sqlListMap = sqlListMap;
    }

    public Map<Long, List<DynamicObject>> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        this.recordMap = recordMap;
    }

    public UnFsPluginExtFactory getUnWfPluginExtFactory() {
        return unWfPluginExtFactory;
    }

    public BackFsKdtxParamHolder setUnWfPluginExtFactory(UnFsPluginExtFactory unWfPluginExtFactory) {
        this.unWfPluginExtFactory = unWfPluginExtFactory;
        return this;
    }
}
