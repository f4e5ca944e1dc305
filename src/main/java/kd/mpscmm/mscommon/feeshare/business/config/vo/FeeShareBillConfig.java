/*
 * Wraps one bill row of a fee-share type. build creates the wrapper and picks, from the
 * "wffieldsubentry" rows, the column marked as the calculation field; the calculation-field name
 * and the main-field entry are read through that column. The plain and C filter descriptions are
 * handed to the inherited condition parsing, against the bill type in "writeoffbilltype".
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.feeshare.common.helper.CommonHelper;

/**
 * 冲销规则配置-业务单据对象
 */
public class FeeShareBillConfig extends AbstractFSCondtionConfig{

    @Deprecated
    private FeeShareTypeConfig typeConfig;
    private FeeShareColumnConfig writeOffColumnConfig;

    /**
     * The constructor is private, so build is the only way in, and the column config is resolved
     * before any getter runs.
     */
    public static FeeShareBillConfig build(DynamicObject writeOffBillObj){
        FeeShareBillConfig writeOffBillConfig = new FeeShareBillConfig(writeOffBillObj);
        writeOffBillConfig.initWriteOffColumnInfo();
        return writeOffBillConfig;
    }

    private FeeShareBillConfig(DynamicObject obj) {
        super(obj);
    }

    private void initWriteOffColumnInfo(){
        DynamicObjectCollection subEntries = this.getObj().getDynamicObjectCollection("wffieldsubentry");
        for(DynamicObject writeOffColumnEntry : subEntries){
            FeeShareColumnConfig writeOffColumnConfig = FeeShareColumnConfig.build(writeOffColumnEntry);
            // If several rows are flagged, the last one wins; if none is, the field stays null and
            // the two getters below that read it throw NullPointerException.
            if(writeOffColumnConfig.isWriteOffCalcField()){
                this.writeOffColumnConfig = writeOffColumnConfig;
            }
        }
    }

    public String getWfCalcFieldIdName(){
        return writeOffColumnConfig.getWfFieldInfo().getWfCalcFieldIdName();
    }

    public String getMainFieldEntry(){
        return getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
    }

    public Integer getSeq(){
        // FeeShareTypeConfig sorts its bill list by this value.
        return this.getObj().getInt("seq");
    }


    @Override
    public String getBillType() {
        return this.getObj().getDynamicObject("writeoffbilltype").getString("number");
    }

    @Deprecated
    public String getBillTypeKey(){
        return getBillAlias();
    }

    /**
     * 业务单据唯一别名
     * */
    public String getBillAlias(){
        DynamicObject wfBill = this.getObj().getDynamicObject("wfbillalias");
        return CommonHelper.getWfBillKey(wfBill);
    }


    public String getCondition(){
        return this.getObj().getString("filterconditiondesc_tag");
    }

    public String getCCondition(){
        return this.getObj().getString("cfilterconditiondesc_tag");
    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public FeeShareColumnConfig getWriteOffColumnConfig() {
        return writeOffColumnConfig;
    }

    public void setWriteOffColumnConfig(FeeShareColumnConfig writeOffColumnConfig) {
        this.writeOffColumnConfig = writeOffColumnConfig;
    }

    /**
     * 获取业务单映射Id
     * @return 映射ID
     * */
    public Long getWfMappingId(){
        DynamicObject wfMapping = this.getObj().getDynamicObject("wfmapping");
        // The primary key is cast to Long, so the mapping entity must use a Long key.
        return wfMapping == null ? null : (Long)wfMapping.getPkValue();
    }

    /**
     * 获取业务单对象映射的number
     * @return number
     * */
    public String getWfMappingNumber(){
        DynamicObject wfMapping = this.getObj().getDynamicObject("wfmapping");
        return wfMapping == null ? null : wfMapping.getString("number");
    }

    public boolean isShareAssist(){
        // Exact negation of isMainShare, so every bill is either main or assist.
        return !this.getObj().getBoolean("ismainshare");
    }

    public boolean isMainShare(){
        return this.getObj().getBoolean("ismainshare");
    }

    @Override
    protected String[] getExpressions() {
        // Either string may be empty; addExpression skips those.
        return new String[]{getCondition(), getCCondition()};
    }

    public String getBillName(){
        DynamicObject billObj = this.getObj().getDynamicObject("wfbillalias");
        return billObj.getString("falias");
    }
}
