/*
 * Reverses fee sharing for a batch of bills of one entity. It collects the record bills set on
 * types of kind "B", loads the records whose entries point at these bills, and groups them by fee
 * share type. One UpDownBackFsStrategy per type then undoes each record. All strategies share one
 * BackFsKdtxParamHolder, which collects the work, and nothing is written back or deleted until
 * doKdtx runs at the end.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsKdtxParamHolder;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsParam;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl.UpDownBackFsStrategy;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 反分摊引擎<br>
 * 查找单据的分摊记录，按分摊类别回退反写的单据数据，再在最终一致性接口中删除分摊记录
 */
public class ReverseFeeShareEngine {

    /** 反分摊所需的分摊记录字段 */
    private static final String RECORD_FIELDS =
        "id,writeofftypeid,entry.billid,entry.billentryid,entry.billtype,entry.wfinfo_tag";

    /**
     * 反分摊<br>
     *
     * @param bills 反分摊的单据（同一单据标识）
     * @param opKey 操作编码
     * @param param 反分摊入口参数
     */
    public static void execute(DynamicObject[] bills, String opKey, BackFsParam param) {
        // The entity name is taken from the first bill only, so all bills must belong to the same
        // entity. An empty array throws ArrayIndexOutOfBoundsException here.
        String billEntity = bills[0].getDataEntityType().getName();
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(DynamicObjectUtil.getPkValue(bill));
        }
        // 分摊类别配置的分摊记录单据
        Map<Object, DynamicObject> typeObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",
            new QFilter("writeofftype", "=", "B").toArray());
        // A set, so when two types share the same record bill, that bill is queried only once.
        Set<String> recordNums = new HashSet<>(4);
        for (DynamicObject typeObj : typeObjs.values()) {
            DynamicObject recordBill = typeObj.getDynamicObject("writeoffrecordbill");
            if (recordBill != null) {
                recordNums.add(recordBill.getString("number"));
            }
        }
        // 分摊记录按分摊类别分组
        Map<Long, List<DynamicObject>> typeRecords = new LinkedHashMap<>(8);
        for (String recordNum : recordNums) {
            // Matches records that have an entry pointing at one of these bill ids with this
            // entity as bill type.
            QFilter recordFilter = new QFilter("entry.billid", "in", billIds).and("entry.billtype", "=", billEntity);
            for (DynamicObject record : BusinessDataServiceHelper.load(recordNum, RECORD_FIELDS, recordFilter.toArray())) {
                Long typeId = DynamicObjectUtil.getPkValue(record.getDynamicObject("writeofftypeid"));
                typeRecords.computeIfAbsent(typeId, k -> new ArrayList<>(8)).add(record);
            }
        }
        BackFsKdtxParamHolder holder = new BackFsKdtxParamHolder();
        for (Map.Entry<Long, List<DynamicObject>> entry : typeRecords.entrySet()) {
            FeeShareTypeConfig typeConfig = FeeShareTypeConfig.buildById(entry.getKey());
            // The type is registered with the holder before the batch check, and the check sees
            // all records of this type at once.
            holder.addWfType(typeConfig);
            holder.getUnWfPluginExtFactory().batchCheck(entry.getValue(), typeConfig, false);
            // A new strategy for each type, but always the same holder, so the results of every
            // type end up in one doKdtx call.
            UpDownBackFsStrategy strategy = new UpDownBackFsStrategy();
            strategy.setHolder(holder);
            strategy.setTypeConfig(typeConfig);
            strategy.setFlowBillIds(billIds);
            strategy.setFlowBillType(billEntity);
            for (DynamicObject record : entry.getValue()) {
                strategy.backWriteOff(record);
            }
        }
        // 回写单据、删除分摊记录
        holder.doKdtx();
    }
}
