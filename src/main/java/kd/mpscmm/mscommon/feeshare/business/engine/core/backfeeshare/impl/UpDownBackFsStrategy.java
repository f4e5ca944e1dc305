/*
 * Rolls back a process record row by row. For each entry row that has stored JSON, it builds
 * compensating UPDATE statements for the target bill's fields from that JSON and queues them on
 * the holder. It then also queues the JSON's own stored rollback SQL for that row. Entry-level
 * rollback does nothing here, so entryBackWriteOff only removes the entry and saves or deletes its
 * parent.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;

import org.apache.commons.lang3.ObjectUtils;

public class UpDownBackFsStrategy extends AbstractBackFsStrategy {
    @Override
    void wfRecordBackWf(DynamicObject record, FeeShareTypeConfig conf) {
        //逐行回退过程单据分录的回写数据
        DynamicObjectCollection wfRecordEntryRows = record.getDynamicObjectCollection("entry");
        // Rows with an empty wfinfo_tag are skipped entirely, so neither field updates nor stored
        // SQL are queued for them.
        for (DynamicObject wfRecordEntryRow : wfRecordEntryRows) {
            String wfInfo = wfRecordEntryRow.getString("wfinfo_tag");
            if (StringUtils.isEmpty(wfInfo)) {
                continue;
            }
            // For each row, the field-update statements reach the holder before that row's stored
            // rollback SQL.
            revertWriteData(wfRecordEntryRow, wfInfo);
            bkWtEntryOtherBill(wfInfo, getHolder());
        }
    }


    /**
     * Resolves the target bill's metadata from the number of the row's billtype reference, so that
     * reference must be set. The row's billid and billentryid identify which bill and entry get
     * updated.
     */
    private void revertWriteData(DynamicObject wfRecordEntry, String wfInfo) {
        Long backWriteBillId = wfRecordEntry.getLong("billid");
        Long backWriteEntryId = wfRecordEntry.getLong("billentryid");
        String billType = wfRecordEntry.getDynamicObject("billtype").getString("number");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billType);
        EntryBackFeeShareDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackFeeShareDetail.class);
        backWriteBillField(mainEntityType, backWriteBillId, backWriteEntryId, writeOffDetail);
    }


    @Override
    void wfRecordEntryBackWf(DynamicObject entry) {
    }

    /**
     * Items are skipped when they have no bill field or when the field is not found in the
     * metadata. The table is the alias of the field's owning entity, falling back to the main
     * entity when it has no parent. A table group is appended to that alias, so alias t_a with
     * group x becomes t_a_x.
     */
    private void backWriteBillField(MainEntityType mainEntityType, Long backWriteBillId, Long backWriteEntryId,
                                    EntryBackFeeShareDetail writeOffDetail) {
        // 需要构建sql
        List<EntryBackFeeShareDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();
        for (EntryBackFeeShareDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            if (backWriteDetail.getBillField() == null) {
                continue;
            }
            // 找字段
            DynamicProperty entryProp = RowDataModel.findProperty(mainEntityType, backWriteDetail.getBillField());
            if (null == entryProp) {
                continue;
            }
            IDataEntityType entityType = ObjectUtils.defaultIfNull(entryProp.getParent(), mainEntityType);
            String tableName = entityType.getAlias();

            String tableGroup = entryProp.getTableGroup();
            if (StringUtils.isNotEmpty(tableGroup)) {
                // 字段在分表时，需要拼接表组名
                tableName = tableName + "_" + tableGroup;
            }
            String pkField = entityType.getPrimaryKey().getAlias();
            String alias = entryProp.getAlias();
            // 表头字段按单据id更新，分录字段按分录id更新
            Long backPkId = backWriteEntryId;
            // Header fields are updated by bill id and entry fields by entry id, because each
            // table's primary key is used in the WHERE clause.
            if (entityType.getName().equals(mainEntityType.getName())) {
                backPkId = backWriteBillId;
            }
            // The main entity's route key is used for every statement, including statements
            // against entry tables.
            String dbRouteKey = mainEntityType.getDBRouteKey();
            // Type "0" subtracts the stored value, so 10 turns 110 into 100. Type "1" adds it
            // back. Type "2" overwrites the field with coverOldValue. Any other type queues no
            // SQL.
            if ("0".equals(backWriteDetail.getWriteBackType())) {
                String sql = "update " + tableName + " set " + alias + " = " + alias + " -  ?  where " + pkField + " = ? ;";
                getHolder().addSql(dbRouteKey, sql, new Object[]{backWriteDetail.getValue(), backPkId});
            }
            else if ("1".equals(backWriteDetail.getWriteBackType())) {
                String sql = "update " + tableName + " set " + alias + " = " + alias + " + ?  where " + pkField + " = ? ;";
                getHolder().addSql(dbRouteKey, sql, new Object[]{backWriteDetail.getValue(), backPkId});
            }
            else if ("2".equals(backWriteDetail.getWriteBackType())) {
                String sql = "update " + tableName + " set " + alias + " = ?  where " + pkField + " = ? ;";
                getHolder().addSql(dbRouteKey, sql, new Object[]{backWriteDetail.getCoverOldValue(), backPkId});
            }
        }
    }
}
