/*
 * Wraps one column-mapping row that copies or computes a value into a share-record field. Column
 * keys, value mode and formula are read from the row on every call. The properties and source bill
 * type are set later by callers; the target property decides whether the target field sits on the
 * header or on an entry.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 分摊记录字段映射行（colsmap）：targetobjcol 目标字段，sourceobjcol 源字段，
 * selectval 取值方式（"0" 取源字段，"1" 公式），formula 公式（curdata 为本次分摊数）
 */
public class FsRecordColumnConfig extends AbstractObjMappingConfig {

    private String srcBillType;

    private IDataEntityProperty srcProp;

    private IDataEntityProperty tgtProp;

    private FsRecordColumnConfig(DynamicObject obj) {
        super(obj);
    }

    public static FsRecordColumnConfig build(DynamicObject colsMapRow) {
        return new FsRecordColumnConfig(colsMapRow);
    }

    public String getTargetColumn() {
        return getObj().getString("targetobjcol");
    }

    public String getSourceColumn() {
        return getObj().getString("sourceobjcol");
    }

    public String getSimpleSourceColumn() {
        return lastPath(getSourceColumn());
    }

    public String getSimpleTargetColumn() {
        return lastPath(getTargetColumn());
    }

    private static String lastPath(String column) {
        // Example: "billentry.qty" gives "qty"; a key without a dot gives the whole key, because
        // lastIndexOf returns -1; null gives null.
        return column == null ? null : column.substring(column.lastIndexOf('.') + 1);
    }

    public String getSelectValue() {
        return getObj().getString("selectval");
    }

    public String getExpression() {
        return getObj().getString("formula");
    }

    public BOSExpression getFunction() {
        String expression = getExpression();
        // A new expression is parsed on each call; an empty or null formula gives null.
        return StringUtils.isEmpty(expression) ? null : new BOSExpression(expression);
    }

    public boolean tgtFieldIsHead() {
        // Both this check and tgtFieldIsEntry return false until setTgtProp has been called with a
        // property.
        return tgtProp != null && tgtProp.getParent() instanceof MainEntityType;
    }

    public boolean tgtFieldIsEntry() {
        return tgtProp != null && tgtProp.getParent() instanceof EntryType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public void setSrcProp(IDataEntityProperty srcProp) {
        this.srcProp = srcProp;
    }

    public void setTgtProp(IDataEntityProperty tgtProp) {
        this.tgtProp = tgtProp;
    }

    public IDataEntityProperty getTgtProp() {
        return tgtProp;
    }
}
