/*
 * Wraps one field sub-row of a bill row. In build it resolves an FsFieldInfo according to how the
 * value is obtained, and most getters then delegate to that info.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 业务单据字段配置
 */
public class FeeShareColumnConfig extends AbstractObjMappingConfig {

    private FsFieldInfo wfFieldInfo;

    protected FeeShareColumnConfig(DynamicObject writeOffColumnEntry) {
        super(writeOffColumnEntry);
    }

    public static FeeShareColumnConfig build(DynamicObject obj){
        FeeShareColumnConfig config = new FeeShareColumnConfig(obj);
        config.init();
        return config;
    }

    private void init(){
        // The bill type comes from the parent bill row, so this row must be attached to a parent
        // with "writeoffbilltype" set.
        String billEntityType = ((DynamicObject)getObj().getParent()).getDynamicObject("writeoffbilltype").getString("number");
        String valueMethod = this.getObj().getString("valuemethod");
        // "B" builds from a formula, "C" from a plugin field with the parent's primary key, and
        // any other value, including empty, from a plain field key.
        if("B".equals(valueMethod)){
            String formula = this.getObj().getString("calformuladesc_tag");
            wfFieldInfo = FsFieldInfo.buildFormula(billEntityType, this.getObj(), formula);
        }else if("C".equals(valueMethod)){
            String pluginField = this.getObj().getString("wffieldplugin");
            Long wfTypeBillEntryId = (Long)((DynamicObject)getObj().getParent()).getPkValue();
            wfFieldInfo = FsFieldInfo.buildPlugin(billEntityType, pluginField, wfTypeBillEntryId);
        }else{
            String fieldKey = this.getObj().getString("writeofffieldkey");
            wfFieldInfo = FsFieldInfo.buildFieldKey(billEntityType, fieldKey);
        }
        // Every branch gets the row's own id.
        wfFieldInfo.setId((Long)getObjId());
    }

    public IWriteOffMainFieldCalPlugin mainFieldCalClass(){
        return wfFieldInfo.getMainFieldCalClass();
    }

    public boolean isWfBillField() {
        return wfFieldInfo.isWfBillField();
    }

    public boolean isWriteOffCalcField() {
        // Read from the row itself, not from the resolved field info; FeeShareBillConfig uses it
        // to choose its calculation column.
        return this.getObj().getBoolean("writeoffcalcfield");
    }

    public boolean getCalculationRule() {
        return this.getObj().getBoolean("calculationrule");
    }

    public String getValueMethod(){
        return this.getObj().getString("valuemethod");
    }

    public String getWriteOffFieldKey() {
        return wfFieldInfo.getWriteOffFieldKey();
    }

    public FsFieldInfo getWfFieldInfo() {
        return wfFieldInfo;
    }
}
