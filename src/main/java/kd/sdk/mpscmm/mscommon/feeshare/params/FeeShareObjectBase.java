/*
 * Extends the write-off object with fee-share state: the type config, the invert flag, the main
 * column and its config row, a completion flag, and a map of write-off field values. The fee-share
 * numbers are not new fields. Their getters and setters read and write the inherited write-off
 * numbers, so both names see one value. A clone copies the value map, so a clone and its original
 * can change their values apart.
 */
package kd.sdk.mpscmm.mscommon.feeshare.params;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * A fee-share object: a write-off object whose fee-share numbers are its write-off numbers.
 */
public class FeeShareObjectBase extends WriteOffObjectBase {

    /** 核销类别 */
    private DynamicObject wfTypeEntity;

    /** 计算规则: 反向 */
    private boolean invert;

    /** 核销主字段 */
    private String primaryColumn;

    /** 核销主字段配置行id */
    private String primaryColumnEObjId;

    /** 是否已分摊完成 */
    private boolean wfComplete;

    /** 核销字段值: "实体.字段" → 值 */
    private Map<String, BigDecimal> writeOffValues = new HashMap<>(4);

    public void setWfTypeEntity(DynamicObject wfTypeEntity) {
        this.wfTypeEntity = wfTypeEntity;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public String getPrimaryColumn() {
        return primaryColumn;
    }

    public void setPrimaryColumn(String primaryColumn) {
        this.primaryColumn = primaryColumn;
    }

    public void setPrimaryColumnEObjId(String primaryColumnEObjId) {
        this.primaryColumnEObjId = primaryColumnEObjId;
    }

    public Object getBillPk() {
        return getWfBillPk();
    }

    public String getBillNo() {
        return getWfBillBillNo();
    }

    public Map<String, BigDecimal> getWriteOffValues() {
        return writeOffValues;
    }

    public BigDecimal getFeeShareNumber() {
        return getWriteOffNumber();
    }

    public void setFeeShareNumber(BigDecimal feeShareNumber) {
        setWriteOffNumber(feeShareNumber);
    }

    public BigDecimal getCurFeeShareNumber() {
        return getCurWriteOffNumber();
    }

    public void setCurFeeShareNumber(BigDecimal curFeeShareNumber) {
        setCurWriteOffNumber(curFeeShareNumber);
    }

    public boolean isWfComplete() {
        return wfComplete;
    }

    public void setWfComplete(boolean wfComplete) {
        this.wfComplete = wfComplete;
    }

    /**
     * @return true when the main field is a header field
     */
    public boolean isBillObj() {
        // The header key is exactly "id". A main field on an entry gives a key like
        // "billentry.id", the form FeeShareAssitObjetBase.setMainField builds.
        return "id".equals(getMainWFFieldIdKey());
    }

    public boolean isMainShare() {
        // Reads the flag from the type's bill entry row, so setWfBillEntity must be called first.
        return getWfBillEntity().getBoolean("ismainshare");
    }

    @Override
    public FeeShareObjectBase clone() {
        FeeShareObjectBase clone = (FeeShareObjectBase) super.clone();
        // super.clone copies fields shallowly, so the map gets its own copy here. Without it, a
        // clone's writes to writeOffValues would show in the original. The BigDecimal values are
        // immutable and can be shared.
        clone.writeOffValues = new HashMap<>(writeOffValues);
        return clone;
    }
}
