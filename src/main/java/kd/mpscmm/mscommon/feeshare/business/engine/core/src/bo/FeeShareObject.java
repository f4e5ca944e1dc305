/*
 * Wraps one bill or entry row (a DynamicObject) in a FeeShareObjectBase and links it to its
 * fee-share type and bill configs. The factory methods choose between a plain base and a
 * share-assist base, record the configs, and usually call setPrimaryColumn. setPrimaryColumn
 * computes the row's amount with the column's calc class and stores it as both the current and the
 * fee-share number. Two objects are equal when they have the same primary key, type config id and
 * bill alias, and hashCode uses the same three values.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareAssitObjetBase;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

public class FeeShareObject implements Cloneable {
    /**
     * All row data and amounts live in this base; the wrapper mostly forwards to it.
     */
    private final FeeShareObjectBase feeShareObjectBase;
    private FeeShareTypeConfig typeConfig;
    private FeeShareBillConfig billConfig;
    private FsFieldInfo mainColumn;

    public FeeShareObject(FeeShareObjectBase feeShareObjectBase) {
        this.feeShareObjectBase = feeShareObjectBase;
    }

    /**
     * Uses the bill's write-off column as the main column, so the bill config must have one.
     */
    public static FeeShareObject create(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig,
        DynamicObject dataEntity) {
        FsFieldInfo fieldInfo = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        return create(typeConfig, billConfig, dataEntity, fieldInfo);
    }

    public static FeeShareObject create(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig,
        DynamicObject dataEntity, FsFieldInfo wfFieldInfo) {
        FeeShareObjectBase fsObj = new FeeShareObjectBase();
        fsObj.setDyObject(dataEntity);
        FeeShareObject feeShareObject = new FeeShareObject(fsObj);
        feeShareObject.initInfo(typeConfig, billConfig);
        feeShareObject.setPrimaryColumn(wfFieldInfo);
        return feeShareObject;
    }

    /**
     * Share-assist objects use a FeeShareAssitObjetBase, which is what isShareAssist tests for.
     */
    public static FeeShareObject createShareAssist(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig,
        DynamicObject dataEntity, ShareRuleBillConfig shareRulecBillConfig) {
        return createShareAssist(typeConfig, billConfig, dataEntity, shareRulecBillConfig.getNumerator());

    }

    public static FeeShareObject createShareAssist(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig,
        DynamicObject dataEntity, NumeratorConfig numeratorConfig) {
        FeeShareObjectBase fsObj = new FeeShareAssitObjetBase();
        fsObj.setDyObject(dataEntity);
        FeeShareObject feeShareObject = new FeeShareObject(fsObj);
        feeShareObject.initInfo(typeConfig, billConfig);
        feeShareObject.setPrimaryColumn(numeratorConfig.getWfFieldInfo());
        return feeShareObject;

    }

    /**
     * This variant records the main-field entry on the base and does not call setPrimaryColumn.
     * The main column and the amounts are left for the caller to set.
     */
    public static FeeShareObject createShareAssist(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig,
        DynamicObject dataEntity, String mainFieldEntry) {
        FeeShareAssitObjetBase fsObj = new FeeShareAssitObjetBase();
        fsObj.setDyObject(dataEntity);
        fsObj.setMainField(mainFieldEntry);
        FeeShareObject feeShareObject = new FeeShareObject(fsObj);
        feeShareObject.initInfo(typeConfig, billConfig);
        return feeShareObject;
    }

    /**
     * Copies the type and bill entities onto the base. The invert flag is set only when the bill
     * has a write-off column config.
     */
    private void initInfo(FeeShareTypeConfig typeConfig, FeeShareBillConfig billConfig) {
        this.typeConfig = typeConfig;
        this.feeShareObjectBase.setWfTypeEntity(typeConfig.getObj());
        this.billConfig = billConfig;
        this.feeShareObjectBase.setWfBillEntity(billConfig.getObj());
        FeeShareColumnConfig config = billConfig.getWriteOffColumnConfig();
        if (config != null) {
            this.feeShareObjectBase.setInvert(billConfig.getWriteOffColumnConfig().getCalculationRule());
        }
    }

    /**
     * The copy is shallow: the clone shares the same feeShareObjectBase, so setting an amount on
     * either one changes both.
     */
    @Override
    public FeeShareObject clone() {
        try {
            return (FeeShareObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeeShareObject)) {
            return false;
        }
        FeeShareObject that = (FeeShareObject) o;
        // Row identity is the primary key within a given type config and bill alias, so the same
        // key under another bill alias is a different object.
        return Objects.equals(this.getPkValue(), that.getPkValue()) && Objects.equals(
            this.typeConfig.getId(), that.typeConfig.getId()) && Objects.equals(
            this.billConfig.getBillAlias(), that.billConfig.getBillAlias());
    }

    @Override
    public int hashCode() {
        return Objects.hash(feeShareObjectBase.getPkValue(), typeConfig.getId(), billConfig.getBillAlias());
    }

    public Object getValue(String key) {
        return this.feeShareObjectBase.getValue(key);
    }

    public Object getPkValue() {
        return feeShareObjectBase.getPkValue();
    }

    public Object getBillPk() {
        return feeShareObjectBase.getBillPk();
    }

    public String getBillEntityName() {
        return getBillConfig().getBillType();
    }

    public BigDecimal getFeeShareNumber() {
        return this.feeShareObjectBase.getFeeShareNumber();
    }

    public void setCurFeeShareNumber(BigDecimal wfNumber) {
        this.feeShareObjectBase.setCurFeeShareNumber(wfNumber);
    }

    public void setFeeShareNumber(BigDecimal writeOffNumber) {
        this.feeShareObjectBase.setFeeShareNumber(writeOffNumber);
    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(FeeShareTypeConfig typeConfig) {
        this.feeShareObjectBase.setWfTypeEntity(typeConfig.getObj());
        this.typeConfig = typeConfig;
    }

    public FeeShareBillConfig getBillConfig() {
        return billConfig;
    }

    public boolean isBillObj() {
        return this.feeShareObjectBase.isBillObj();
    }

    /**
     * Compared with compareTo, so a value such as 0.00 also counts as zero.
     */
    public boolean isCurWriteOffZero() {
        return BigDecimal.ZERO.compareTo(this.feeShareObjectBase.getCurFeeShareNumber()) == 0;
    }

    public boolean isWfNumZero() {
        return BigDecimal.ZERO.compareTo(this.feeShareObjectBase.getFeeShareNumber()) == 0;
    }

    public FeeShareObjectBase getFeeShareObjectBase() {
        return feeShareObjectBase;
    }

    /**
     * The amount comes from the main column's calc class applied to the row. Both the current and
     * the fee-share number start equal. A later setFeeShareNumber (for example from the manual
     * value map) changes only the fee-share number.
     */
    public void setPrimaryColumn(FsFieldInfo mainColumn) {
        this.mainColumn = mainColumn;
        this.feeShareObjectBase.setMainWFFieldIdKey(mainColumn.getWfCalcFieldIdName());
        this.feeShareObjectBase.setPrimaryColumn(mainColumn.getWriteOffFieldKey());
        this.feeShareObjectBase.setPrimaryColumnEObjId(String.valueOf(mainColumn.getId()));
        BigDecimal curFeeShareNum = mainColumn.getMainFieldCalClass().mainFieldCal(getFeeShareObjectBase().getDyObj());
        this.feeShareObjectBase.setCurFeeShareNumber(curFeeShareNum);
        this.feeShareObjectBase.setFeeShareNumber(curFeeShareNum);
    }

    public FsFieldInfo getMainColumn() {
        return mainColumn;
    }

    /**
     * Decided by the type of base chosen at creation, so it cannot change later.
     */
    public boolean isShareAssist() {
        return this.feeShareObjectBase instanceof FeeShareAssitObjetBase;
    }


}
