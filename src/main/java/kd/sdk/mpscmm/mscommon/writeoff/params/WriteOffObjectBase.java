package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * One write-off object: a bill row as loaded (a flat query row), the write-off bill entry of its
 * type config, and its write-off numbers.
 */
public class WriteOffObjectBase implements Cloneable {

    /** 单据查询行 */
    private DynamicObject dyObj;

    /** 核销类别的核销单据分录行 */
    private DynamicObject wfBillEntity;

    /** 核销主字段所在行的id字段, 如 "billentry.id"; 表头为 "id" */
    private String mainWFFieldIdKey;

    /** 核销数量 */
    private BigDecimal writeOffNumber;

    /** 本次核销数量 */
    private BigDecimal curWriteOffNumber;

    public void setDyObject(DynamicObject dyObj) {
        this.dyObj = dyObj;
    }

    public DynamicObject getDyObj() {
        return dyObj;
    }

    public void setWfBillEntity(DynamicObject wfBillEntity) {
        this.wfBillEntity = wfBillEntity;
    }

    public DynamicObject getWfBillEntity() {
        return wfBillEntity;
    }

    public void setMainWFFieldIdKey(String mainWFFieldIdKey) {
        this.mainWFFieldIdKey = mainWFFieldIdKey;
    }

    protected String getMainWFFieldIdKey() {
        return mainWFFieldIdKey;
    }

    /**
     * @param key field key as loaded, e.g. "billentry.qty"
     * @return the value in the row, null when the row has none
     */
    public Object getValue(String key) {
        return dyObj.get(key);
    }

    /**
     * @return id of the row holding the main field
     */
    public Object getPkValue() {
        return getValue(mainWFFieldIdKey);
    }

    public Object getWfBillPk() {
        return getValue("id");
    }

    public String getWfBillBillNo() {
        return (String) getValue("billno");
    }

    /**
     * @return the bill's entity object (bos_entityobject)
     */
    public DynamicObject getWFBillEntityObj() {
        return wfBillEntity.getDynamicObject("writeoffbilltype");
    }

    public String getWFBillEntityName() {
        return getWFBillEntityObj().getString("number");
    }

    public MainEntityType getWFBillEntityType() {
        return MetadataServiceHelper.getDataEntityType(getWFBillEntityName());
    }

    /**
     * @return the entry holding the main field, or the bill's type for a header field
     */
    public EntityType getMainFieldEntityType() {
        MainEntityType billType = getWFBillEntityType();
        if ("id".equals(mainWFFieldIdKey)) {
            return billType;
        }
        return billType.getAllEntities().get(mainWFFieldIdKey.substring(0, mainWFFieldIdKey.lastIndexOf('.')));
    }

    public BigDecimal getWriteOffNumber() {
        return writeOffNumber;
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        this.writeOffNumber = writeOffNumber;
    }

    public BigDecimal getCurWriteOffNumber() {
        return curWriteOffNumber;
    }

    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        this.curWriteOffNumber = curWriteOffNumber;
    }

    @Override
    public WriteOffObjectBase clone() {
        try {
            return (WriteOffObjectBase) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
