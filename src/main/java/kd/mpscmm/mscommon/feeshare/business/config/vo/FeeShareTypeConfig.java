/*
 * Wraps a fee-share type record and the bill configs under it. build first reads the record-bill
 * details, then builds one FeeShareBillConfig per "writeoffbillentry" row, links each back to this
 * type and sorts them by seq. isShare decides whether the main and assist lookups return anything:
 * the type code must be "B", except that two fixed type ids are refused when platform sharing is
 * off. The two-argument build takes that flag from WriteOffParamManager.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.EntityParseHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 冲销规则配置-业务类型对象
 */
public class FeeShareTypeConfig extends AbstractObjMappingConfig{

    /**
     * 是否是多对多的业务单
     * */
    private boolean leftRightRecord;

    /**
     * 对应历史模板类型
     * */
    private WriteoffTemplateTypeEnum wfRecordTemplateEnum;

    /**
     * 对应新的模板类型
     * */
    private String wfRecordTemplateNum;

    /**
     * 冲销记录单据
     * */
    private String recordNum;

    /**
     * 如果是多对多的单据，表明使用单据的哪个分录
     * */
    private String recordEntryType;

    /**
     * 优先级
     * */
    private Integer priority = Integer.MAX_VALUE;

    /**
     * Kept in seq order by build; setBillConfigs replaces it without sorting again.
     */
    private List<FeeShareBillConfig> billConfigs = new ArrayList<>(16);

    /**
     * 扩展参数
     */
    private Map<String, Object> extParam = new HashMap<>(16);

    /**
     * 顺序号
     */
    private String wfseq;

    /**
     * 是否平台支持共享分摊
     */
    private boolean iswriteoffshare = true;

    public static FeeShareTypeConfig buildById(Long typeId){
        // Loads the type record through the cache, then builds as usual.
        DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(typeId, "msmod_writeofftype");
        return FeeShareTypeConfig.build(writeOffObj);
    }

    public static FeeShareTypeConfig build(DynamicObject writeOffTypeEntity){
        FeeShareTypeConfig config = new FeeShareTypeConfig(writeOffTypeEntity);
        config.initRecordInfo();
        config.initWriteOffBillConfig();
        return config;
    }

    public static FeeShareTypeConfig build(DynamicObject writeOffObj, WriteOffParamManager wfParam){
        FeeShareTypeConfig config = build(writeOffObj);
        // The flag defaults to true and is read only when isShare runs, so setting it after build
        // still takes effect.
        config.iswriteoffshare = wfParam.isWriteOffShare();
        return config;
    }

    private void initRecordInfo(){
        DynamicObject writeOffRecordObj = this.getObj().getDynamicObject("writeoffrecordbill");
        // Without a record bill, the record number, entry type and both template fields stay null.
        if(writeOffRecordObj != null){
            String recordNum = writeOffRecordObj.getString("number");
            this.recordNum = recordNum;
            // The entry name is fixed to "entry" whenever a record bill exists.
            this.recordEntryType = "entry";
            WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordNum);
            this.wfRecordTemplateEnum = wfTemplateType;
            MainEntityType inheritEntity = EntityParseHelper.getInheritEntity(recordNum);
            // The new template number is set only when an inherited entity is found, so it can be
            // null even when recordNum is set.
            if(inheritEntity != null){
                String templateName = inheritEntity.getName();
                this.wfRecordTemplateNum = templateName;
            }
        }
    }

    private void initWriteOffBillConfig(){
        // After the loop the list is sorted by seq. List.sort is stable, so bills with equal seq
        // keep their row order: seq 3, 1, 1 gives the second row, then the third, then the first.
        DynamicObjectCollection writeOffBillEntities = this.getObj().getDynamicObjectCollection("writeoffbillentry");
        for(DynamicObject writeOffBillEntry : writeOffBillEntities){
            FeeShareBillConfig writeOffBillConfig = FeeShareBillConfig.build(writeOffBillEntry);
            writeOffBillConfig.setTypeConfig(this);
            billConfigs.add(writeOffBillConfig);
        }
        // 排好顺序
        billConfigs.sort(Comparator.comparingInt(FeeShareBillConfig::getSeq));
    }

    public FeeShareBillConfig getMainShareConfig(){
        // Returns the first main-share bill in seq order, or null when the type is not a share
        // type or has none.
        if(this.isShare())
        for(FeeShareBillConfig writeOffBillConfig : billConfigs){
            if(writeOffBillConfig.isMainShare()){
                return writeOffBillConfig;
            }
        }
        return null;
    }

    public FeeShareBillConfig getAssistShareConfig(){
        // Same scan, for the first bill not marked main-share.
        if(this.isShare())
        for(FeeShareBillConfig writeOffBillConfig : billConfigs){
            if(!writeOffBillConfig.isMainShare()){
                return writeOffBillConfig;
            }
        }
        return null;
    }

    private FeeShareTypeConfig(DynamicObject obj) {
        super(obj);
    }

    public Long getId(){
        return DynamicObjectUtil.getPkValue(getObj());
    }

    public String getName(){
        return this.getObj().getString("name");
    }

    public FeeShareBillConfig getBillConfigsById(Long wfBillId) {
        return billConfigs.stream().filter(n->n.getObjId().equals(wfBillId)).findFirst().orElse(null);
    }

    public FeeShareBillConfig getBillConfigsByMainFieldId(Long wfBillId) {
        // Every bill needs a calculation column, otherwise this lookup throws NullPointerException
        // when it reaches that bill.
        return billConfigs.stream().filter(n->n.getWriteOffColumnConfig().getObjId().equals(wfBillId)).findFirst().orElse(null);
    }

    public boolean isLeftRightRecord() {
        return leftRightRecord;
    }

    public void setLeftRightRecord(boolean leftRightRecord) {
        this.leftRightRecord = leftRightRecord;
    }

    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        return wfRecordTemplateEnum;
    }

    public String getWfRecordTemplateNum() {
        return wfRecordTemplateNum;
    }

    public String getRecordNum() {
        return recordNum;
    }

    @Deprecated
    public String getRecordBillType() {
        return recordNum;
    }

    public String getRecordEntryType() {
        return recordEntryType;
    }

    public String getWriteOffPluginName(){
        return this.getObj().getString("writeoffplugin");
    }

    public List<FeeShareBillConfig> getBillConfigs() {
        return billConfigs;
    }

    public void setBillConfigs(List<FeeShareBillConfig> billConfigs) {
        this.billConfigs = billConfigs;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        // A null priority is ignored, keeping the current value, which starts at
        // Integer.MAX_VALUE.
        if(priority != null)
        this.priority = priority;
    }

    public List<Long> getRecordMappingIdByWfType(){
        List<Long> mappingIds = new ArrayList<>(4);
        // Reads the rows directly, so ids follow row order rather than seq order, and rows without
        // a mapping are left out.
        DynamicObjectCollection wfBills = this.getObj().getDynamicObjectCollection("writeoffbillentry");
        for(DynamicObject wfBill : wfBills){
            DynamicObject mapping = wfBill.getDynamicObject("wfmapping");
            if(mapping != null){
                mappingIds.add((Long)mapping.getPkValue());
            }
        }
        return mappingIds;
    }


    public FeeShareBillConfig getBillConf(String billAlias){
        // Returns the first bill, in seq order, whose alias equals the argument, or null.
        return this.billConfigs.stream().filter(n->n.getBillAlias().equals(billAlias)).findFirst().orElse(null);
    }


    public String getWfseq() {
        return wfseq;
    }

    public void setWfseq(String wfseq) {
        this.wfseq = wfseq;
    }

    public String getType() {
        return this.getObj().getString("writeofftype");
    }
    public boolean isShare() {
        // Example: with sharing off and the id equal to HXLB_ESTFEE_SHARE, the result is false
        // even for type "B"; in every other case the result is true only when the code is exactly
        // "B".
        if (!iswriteoffshare &&
                (WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE.equals(this.getObjId())
                        || WriteOffTypeIdConst.HXLB_ESTFEE_SHARE.equals(this.getObjId()))) {
            return false;
        }
        return "B".equals(this.getType());
    }

    public String getTypeName() {
        return this.getObj().getString("name");
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }

    /**
     * Returns the live map, so changes made by callers are seen by every holder of this config.
     */
    public Map<String, Object> getWfExtParams() {
        return extParam;
    }
}
