/*
 * Builds one parameterised UPDATE that writes a fee-share result back to the source bill, and
 * fills the rollback detail with what was written. The value comes either from a record-entry
 * column or from a formula over record-entry fields. The table, column and key come from the
 * source bill's metadata for the target field, and the returned list always holds exactly one
 * entry.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊反写：按反写规则生成更新业务单据字段的SQL，并记录回退所需的明细
 */
public class FeeShareWriteBackHelper {

    /**
     * @return 反写SQL，每项为 {"sql": 语句, "params": 参数}
     */
    public static List<Map<String, Object>> writeBack(FsWriteBackRuleConfig rule, FeeShareObjectBase obj,
        DynamicObject recordEntry, EntryBackFeeShareDetail.BackWriteDetail detail) {
        // 反写值：取分摊记录字段，或按计算规则
        Object value;
        if (FsWriteBackRuleConfig.ASSIGN_TYPE_COLUMN.equals(rule.getAssignType())) {
            value = recordEntry.get(rule.getRecordColumn());
        } else {
            Map<String, Object> vars = new HashMap<>(8);
            // Every variable named in the expression is read from the record entry. For example, a
            // formula qty*price needs both qty and price as entry fields.
            for (String var : new BOSExpression(rule.getExpression()).getVars()) {
                vars.put(var, recordEntry.get(var));
            }
            value = FormulaEngine.execExcelFormula(rule.getExpression(), vars);
        }
        // 反写字段所在的表：表头按单据id，分录按分录id
        String billField = rule.getSourceColumn();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(rule.getSourceBillType());
        DynamicProperty prop = RowDataModel.findProperty(mainEntityType, billField);
        // A field with no parent entity is treated as a header field on the main table. Otherwise
        // the parent entity's table is used.
        IDataEntityType entityType = prop.getParent() == null ? mainEntityType : prop.getParent();
        String tableName = entityType.getAlias();
        // A field stored in a split table group goes to the table name with an underscore and the
        // group appended. For example, alias t_bill with group 1 gives t_bill_1.
        if (StringUtils.isNotEmpty(prop.getTableGroup())) {
            tableName = tableName + "_" + prop.getTableGroup();
        }
        // Header rows are keyed by the bill pk and entry rows by the object's own pk, which
        // matches the table chosen above.
        Object pkValue = entityType.getName().equals(mainEntityType.getName()) ? obj.getBillPk() : obj.getPkValue();
        String column = prop.getAlias();
        String where = " where " + entityType.getPrimaryKey().getAlias() + " = ?";
        // The object's current value of the field is saved as the old value for rollback.
        Object oldValue = obj.getValue(billField);

        String writeBackType = rule.getWriteBackType();
        String sql;
        // Cover replaces the column with the value, and the old value is stored whatever its type.
        if (FsWriteBackRuleConfig.WRITE_BACK_TYPE_COVER.equals(writeBackType)) {
            sql = "update " + tableName + " set " + column + " = ?" + where;
            detail.setCoverValue(value);
            detail.setCoverOldValue(oldValue);
        } else {
            // Any type other than ADD, including null, subtracts. For ADD with a value of 10 on a
            // column holding 90, the row becomes 100.
            String sign = FsWriteBackRuleConfig.WRITE_BACK_TYPE_ADD.equals(writeBackType) ? " + ?" : " - ?";
            sql = "update " + tableName + " set " + column + " = " + column + sign + where;
            // Add and subtract need a number, so a value that is not a BigDecimal is parsed from
            // its text. A null value therefore makes the constructor throw NumberFormatException.
            value = value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
            detail.setValue((BigDecimal) value);
            // The old value is recorded only when it is already a BigDecimal; otherwise it is left
            // unset.
            if (oldValue instanceof BigDecimal) {
                detail.setOldValue((BigDecimal) oldValue);
            }
        }
        detail.setBillField(billField);
        detail.setWriteBackType(writeBackType);
        detail.setOtherBillNo(tableName);
        detail.setDbRouteKey(mainEntityType.getDBRouteKey());

        Map<String, Object> sqlMap = new HashMap<>(2);
        sqlMap.put("sql", sql);
        // The parameter order follows the placeholders: the value first, then the row key.
        sqlMap.put("params", new Object[]{value, pkValue});
        List<Map<String, Object>> sqls = new ArrayList<>(1);
        sqls.add(sqlMap);
        return sqls;
    }
}
