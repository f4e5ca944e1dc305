/*
 * Keeps the record bills produced for one fee-share type and the write-back SQL built from them,
 * grouped by database route. addRecordBill is the only method that changes this state.
 * getRecordObjs and getGenerateWriteBackSql read the accumulated results afterwards, so they
 * reflect only the records added so far.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 一个分摊类别本次生成的分摊记录，以及由记录得到的反写SQL。<br>
 * 反写SQL在记录加入时生成，回退明细同时写入记录分录的 wfinfo_tag，随记录一起保存。
 */
public class FeeShareRecordManager {

    private final FeeShareTypeConfig typeConfig;

    private final FeeShareExecuteContext executeContext;

    private final List<FeeShareRecordMapper> recordMappers = new ArrayList<>(16);

    /** 数据库路由 -> SQL -> 参数 */
    private final Map<String, Map<String, List<Object[]>>> writeBackSqls = new HashMap<>(4);

    public FeeShareRecordManager(FeeShareTypeContext typeContext) {
        this.typeConfig = typeContext.getTypeConfig();
        this.executeContext = typeContext.getExecuteContext();
    }

    /**
     * The record is always kept, even when the type has no write-back config. In that case only
     * SQL building and tagging are skipped.
     */
    public void addRecordBill(FeeShareRecordMapper recordMapper) {
        recordMappers.add(recordMapper);
        FsWriteBackConfig writeBackConfig = executeContext.getConfigManager().getWriteBackConfigById(typeConfig.getId());
        if (writeBackConfig == null) {
            return;
        }
        for (FeeShareRecordMapping mapping : recordMapper.getRecordMappings()) {
            FeeShareObjectBase obj = mapping.getWriteOffObject();
            // The bill alias is found through the object's bill entity pk, which is cast to Long.
            // Back rules are keyed by that alias, and an entry whose alias has no rules gets
            // neither SQL nor a wfinfo_tag.
            String billAlias = typeConfig.getBillConfigsById((Long) obj.getWfBillEntity().getPkValue()).getBillAlias();
            List<FsWriteBackRuleConfig> backRules = writeBackConfig.getBackRuleConfigsByAlias(billAlias);
            if (backRules == null) {
                continue;
            }
            EntryBackFeeShareDetail detail = new EntryBackFeeShareDetail();
            Map<String, List<Object[]>> sqls = detail.backWriteBill(obj, backRules, mapping.getRecordEntry());
            // The detail is serialized after backWriteBill has filled it, so the tag carries the
            // values that rollback needs.
            mapping.getRecordEntry().set("wfinfo_tag", JSONObject.toJSONString(detail));
            // The SQL is wrapped in a one-entry map keyed by the object's DB route, so buildSqlMap
            // can merge it into writeBackSqls under that route.
            CommonUtils.buildSqlMap(writeBackSqls, Collections.singletonMap(obj.getWFBillEntityType().getDBRouteKey(), sqls));
        }
    }

    public boolean isEmpty() {
        return recordMappers.isEmpty();
    }

    /**
     * Returns the record bills in the order they were added.
     */
    public List<DynamicObject> getRecordObjs() {
        List<DynamicObject> records = new ArrayList<>(recordMappers.size());
        for (FeeShareRecordMapper recordMapper : recordMappers) {
            records.add(recordMapper.getRecordBill());
        }
        return records;
    }

    /**
     * Returns the live map, not a copy. It stays empty when no config or rule applied.
     */
    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        return writeBackSqls;
    }

    /**
     * 最终一致性插件参数：分摊记录之外没有要传给插件的参数
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManual) {
        // isManual is not read, and each call returns a new empty list.
        return new ArrayList<>(0);
    }
}
