/*
 * Tracks, per bill line and fee share type, how much quantity has already been shared, so a line
 * can be checked against its current quantity even when runs overlap. Quantities from saved
 * snapshots sit in snapQtyMap, and quantities from records added in this run sit in curQtyMap;
 * getFeeShareQty adds the two. The expected order is loadSnapShootMap, addRecordBill for each
 * record, saveWfSnapShoot, checkPass, then updateSnapShootStatus on success or deleteSnapShoots on
 * failure. Map keys are the entity name, "#", then the id, e.g. "X#1001".
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapping;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareAssitObjetBase;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊快照：每个单据行已分摊的数量。<br>
 * 快照在独立事务中保存，并发的分摊能立即看到；主事务回滚时由 FsSnapListener 删除本次保存的快照。
 */
public class FeeShareSnapshotContext {

    /**
     * Each snapshot row holds the bill entity, bill id, entry id, record id, type id, quantity and
     * status.
     */
    private static final String SNAPSHOT = "msmod_fssnapshot";

    /** 已保存（待校验） */
    private static final String STATUS_SAVED = "A";
    /** 已生效 */
    private static final String STATUS_EFFECT = "B";

    private final FeeShareTypeConfig typeConfig;

    /** 已加载快照的单据：单据标识#单据id */
    private final Set<String> loadedBills = new HashSet<>(16);

    /** 之前已分摊数量：单据标识#行id -> 数量 */
    private final Map<String, BigDecimal> snapQtyMap = new HashMap<>(16);

    /** 本次分摊数量：单据标识#行id -> 分摊记录id -> 数量 */
    private final Map<String, Map<Object, BigDecimal>> curQtyMap = new LinkedHashMap<>(16);

    /** 本次分摊的对象：单据标识#行id -> 对象 */
    private final Map<String, FeeShareObjectBase> curObjMap = new HashMap<>(16);

    /** 本次保存的快照 */
    private final List<DynamicObject> snapShoots = new ArrayList<>(16);

    public FeeShareSnapshotContext(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    /**
     * 加载单据已有的快照数量，已加载过的单据不再查询
     */
    public void loadSnapShootMap(List<Object> billIds, String billEntity) {
        // loadedBills.add returns false for a bill already seen, so each bill is queried at most
        // once per context. For example, loading [1,2] and then [2,3] queries only 3 the second
        // time. The key here uses the bill id, while snapQtyMap is keyed by entry id.
        Set<Object> toLoad = new HashSet<>(16);
        for (Object billId : billIds) {
            if (loadedBills.add(billEntity + "#" + billId)) {
                toLoad.add(billId);
            }
        }
        // Nothing new to load, so no query is run with an empty in-list.
        if (toLoad.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("billentity", "=", billEntity);
        filter.and("wftype", "=", typeConfig.getId());
        filter.and("billid", "in", toLoad);
        // No status filter, so rows still in status A from other runs count as well as effective
        // ones.
        DynamicObjectCollection rows = QueryServiceHelper.query(SNAPSHOT, "entryid,qty", filter.toArray());
        for (DynamicObject row : rows) {
            // A line has one row per record, so merge adds them: rows of 5 and 3 for one entry
            // give 8.
            snapQtyMap.merge(billEntity + "#" + row.get("entryid"), row.getBigDecimal("qty"), BigDecimal::add);
        }
    }

    /**
     * 对象已分摊的数量：已有快照加上本次已生成记录的数量
     */
    public BigDecimal getFeeShareQty(FeeShareObject feeShareObject) {
        // A line's quantities from this run are found only if getBillEntityName here gives the
        // same entity name that addRecordBill took from getWFBillEntityName.
        String key = feeShareObject.getBillEntityName() + "#" + feeShareObject.getPkValue();
        // Example: a snapshot of 8 plus this run's records of 2 and 1 gives 11.
        BigDecimal qty = snapQtyMap.getOrDefault(key, BigDecimal.ZERO);
        for (BigDecimal curQty : curQtyMap.getOrDefault(key, Collections.emptyMap()).values()) {
            qty = qty.add(curQty);
        }
        return qty;
    }

    /**
     * 记录本次分摊的数量（按分摊记录）。分摊辅方（按分子参与的行）不消耗自身数量，不记快照。
     */
    public void addRecordBill(FeeShareRecordMapper recordMapper) {
        // Quantities are kept per record id, so saveWfSnapShoot writes one row per line and
        // record, and deleteRecordSnapShoots can later remove one record's share exactly.
        Object recordId = recordMapper.getRecordBill().getPkValue();
        for (FeeShareRecordMapping mapping : recordMapper.getRecordMappings()) {
            FeeShareObjectBase obj = mapping.getWriteOffObject();
            if (obj instanceof FeeShareAssitObjetBase) {
                continue;
            }
            // Two mappings of the same record for one line are summed, while another record for
            // the same line gets its own entry. The last object seen for a key stays in curObjMap
            // and supplies the bill data and the limit.
            String key = obj.getWFBillEntityName() + "#" + obj.getPkValue();
            curQtyMap.computeIfAbsent(key, k -> new LinkedHashMap<>(4)).merge(recordId, obj.getFeeShareNumber(),
                BigDecimal::add);
            curObjMap.put(key, obj);
        }
    }

    /**
     * 保存本次的快照，每行每条分摊记录一条（状态：已保存）
     */
    public void saveWfSnapShoot() {
        List<DynamicObject> newSnapShoots = new ArrayList<>(curQtyMap.size());
        for (Map.Entry<String, Map<Object, BigDecimal>> entry : curQtyMap.entrySet()) {
            FeeShareObjectBase obj = curObjMap.get(entry.getKey());
            for (Map.Entry<Object, BigDecimal> recordQty : entry.getValue().entrySet()) {
                DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject(SNAPSHOT);
                // Ids are generated up front, so getSnapShootIdMap and deleteSnapShoots can use
                // them without reloading.
                snapShoot.set("id", DB.genLongId("t_msmod_fssnapshot"));
                snapShoot.set("billentity", obj.getWFBillEntityName());
                snapShoot.set("billid", obj.getBillPk());
                snapShoot.set("entryid", obj.getPkValue());
                snapShoot.set("recordid", recordQty.getKey());
                snapShoot.set("wftype", typeConfig.getId());
                snapShoot.set("qty", recordQty.getValue());
                snapShoot.set("status", STATUS_SAVED);
                newSnapShoots.add(snapShoot);
            }
        }
        // Saved first in a new transaction, then remembered in snapShoots, so only rows that were
        // saved are later updated or deleted.
        save(newSnapShoots);
        snapShoots.addAll(newSnapShoots);
    }

    /**
     * 超额校验：每行所有快照数量之和（含并发保存的）不能超过行的当前数量。
     *
     * @return 超额的行，为空表示校验通过
     */
    public List<WriteOffOverCheckResult> checkPass() {
        // Groups this run's lines by entity, so one query per entity fetches all snapshots of
        // those lines.
        Map<String, Set<Object>> entityEntryIds = new HashMap<>(4);
        for (FeeShareObjectBase obj : curObjMap.values()) {
            entityEntryIds.computeIfAbsent(obj.getWFBillEntityName(), k -> new HashSet<>(16)).add(obj.getPkValue());
        }
        Map<String, BigDecimal> allQtyMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Object>> entry : entityEntryIds.entrySet()) {
            QFilter filter = new QFilter("billentity", "=", entry.getKey());
            filter.and("wftype", "=", typeConfig.getId());
            filter.and("entryid", "in", entry.getValue());
            // Filtered by entry id and type, with no status filter, so it includes rows this run
            // just saved and rows saved by concurrent runs.
            for (DynamicObject row : QueryServiceHelper.query(SNAPSHOT, "entryid,qty", filter.toArray())) {
                allQtyMap.merge(entry.getKey() + "#" + row.get("entryid"), row.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        List<WriteOffOverCheckResult> results = new ArrayList<>(4);
        for (Map.Entry<String, FeeShareObjectBase> entry : curObjMap.entrySet()) {
            FeeShareObjectBase obj = entry.getValue();
            BigDecimal qty = allQtyMap.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            BigDecimal limit = obj.getCurFeeShareNumber();
            // Compared by absolute value so negative lines work: with a limit of -10, a total of
            // -12 fails and -8 passes. A line with no snapshot rows gets zero and passes.
            if (qty.abs().compareTo(limit.abs()) > 0) {
                // Each result carries the bill number, the line id, the limit and the total found.
                results.add(new WriteOffOverCheckResult(obj.getBillNo(), obj.getPkValue(), limit, qty));
            }
        }
        return results;
    }

    /**
     * 删除本次保存的快照
     */
    public void deleteSnapShoots() {
        // Nothing was saved in this run, so no delete transaction is opened.
        if (snapShoots.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(snapShoots.size());
        for (DynamicObject snapShoot : snapShoots) {
            ids.add(snapShoot.getPkValue());
        }
        // Its own transaction, so the delete does not depend on the caller's transaction; this is
        // the case when FsSnapListener calls it after a rollback.
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete(SNAPSHOT, new QFilter("id", "in", ids).toArray());
        }
        // Cleared, so a second call does nothing and a later status update no longer touches these
        // rows.
        snapShoots.clear();
    }

    /**
     * 反分摊：删除这些分摊记录的快照（在当前事务中），其所分摊的数量可再次分摊
     */
    public void deleteRecordSnapShoots(List<DynamicObject> records) {
        List<Object> recordIds = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            recordIds.add(record.getPkValue());
        }
        // Runs in the caller's transaction, unlike save and deleteSnapShoots. If the reversal
        // rolls back, the snapshots stay and the quantity remains used. It covers these record ids
        // of this type, whatever bill they belong to.
        QFilter filter = new QFilter("wftype", "=", typeConfig.getId());
        filter.and("recordid", "in", recordIds);
        DeleteServiceHelper.delete(SNAPSHOT, filter.toArray());
    }

    /**
     * 本次保存的快照置为生效
     */
    public void updateSnapShootStatus() {
        // Changes only the rows this context saved; rows saved by other contexts are left as they
        // are.
        for (DynamicObject snapShoot : snapShoots) {
            snapShoot.set("status", STATUS_EFFECT);
        }
        save(snapShoots);
    }

    /**
     * 本次保存的快照id，按分摊类别
     */
    public Map<Long, List<Long>> getSnapShootIdMap() {
        List<Long> ids = new ArrayList<>(snapShoots.size());
        for (DynamicObject snapShoot : snapShoots) {
            ids.add(snapShoot.getLong("id"));
        }
        Map<Long, List<Long>> idMap = new HashMap<>(2);
        // A single key, this type's id, so callers can merge the maps of several types.
        idMap.put(typeConfig.getId(), ids);
        return idMap;
    }

    private static void save(List<DynamicObject> snapShoots) {
        // requiresNew separates this save from the caller's transaction, so other runs can see the
        // rows while the caller's work is still open.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(snapShoots.toArray(new DynamicObject[0]));
        }
    }
}
