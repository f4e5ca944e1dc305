/*
 * Builds a field-mapping description from a configuration DynamicObject. It reads the source and
 * target entity numbers and loads their metadata. Each "colsmap" row becomes an
 * FsRecordColumnConfig tied to its source and target properties, and the row is stored under two
 * keys in one map. Because of the two keys, every list getter deduplicates the map values through
 * a LinkedHashSet. The head and entry getters also drop fixed fields chosen by the target's
 * template type and move unit and currency columns to the front. Callers must use build, because
 * the columns are filled only after construction.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;

/**
 * 分摊单字段映射 定义
 *
 */
public class FsRecordMappingConfig extends AbstractObjMappingConfig {

    private String srcEntity = null ;
    private MainEntityType srcEntityType = null;

    private String tgtEntity = null;
    private MainEntityType tgtEntityType = null;

    private WriteoffTemplateTypeEnum tgtRecordTypeEnum=null;


    /**
     * Holds each column config under both its full target column key and its simple target column
     * key, so the same object usually appears twice in values(). This is a HashMap, so list order
     * follows its iteration order, not row order.
     */
    private Map<String, FsRecordColumnConfig> columns = new HashMap<>(16);

    /**
     * The constructor is private, so this is the only entry point. initColumns runs after
     * super(obj) so that getObj() already returns the row being read.
     */
    public static FsRecordMappingConfig build(DynamicObject billFieldMappingObj){
        FsRecordMappingConfig config = new FsRecordMappingConfig(billFieldMappingObj);
        config.initColumns();
        return config ;
    }

    private FsRecordMappingConfig(DynamicObject obj) {
        super(obj);
    }

    private void initColumns(){
        DynamicObject obj = getObj();
        DynamicObject srcObj = obj.getDynamicObject("sourcebill");
        srcEntity = srcObj.getString("number");
        srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntity);

        DynamicObject tgtObj = obj.getDynamicObject("targetobj");
        tgtEntity = tgtObj.getString("number");
        tgtEntityType = MetadataServiceHelper.getDataEntityType(tgtEntity);

        // The template type comes from the target entity number, and getFilterResultFields later
        // uses it to pick which fixed fields to hide.
        tgtRecordTypeEnum = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(tgtEntity);
        DynamicObjectCollection colsMapEntries =obj.getDynamicObjectCollection("colsmap");
        for (DynamicObject colsMapEntry : colsMapEntries) {
            String targetCol = colsMapEntry.getString("targetobjcol");
            FsRecordColumnConfig columnConfig = FsRecordColumnConfig.build(colsMapEntry);
            columnConfig.setSrcBillType(srcEntity);
            //构建字段属性
            columnConfig.setSrcProp(srcEntityType.getAllFields().get(columnConfig.getSimpleSourceColumn()));
            columnConfig.setTgtProp(tgtEntityType.getAllFields().get(columnConfig.getSimpleTargetColumn()));
            // 双key 初始化
            columns.put(targetCol,columnConfig);
            columns.put(columnConfig.getSimpleTargetColumn(),columnConfig);
        }
    }

    public Map<String, FsRecordColumnConfig> getRecordColumnConfigsMap() {
        return columns;
    }

    @Deprecated
    public Map<String,String> getRecordColumnConfigMap(){
        // Builds a map from target column to source column. The second reference to each config
        // just puts the same pair again.
        Map<String, String> map=new HashMap<>(16);
        for (FsRecordColumnConfig columnEntry : columns.values()) {
            map.put(columnEntry.getTargetColumn(),columnEntry.getSourceColumn());
        }
        return map;
    }

    /**
     * Accepts either the full target column key or the simple one, since both were registered.
     */
    public FsRecordColumnConfig getColumnsByTargetCol(String tgtCol){
        return columns.get(tgtCol);
    }


    public String getSrcEntity() {
        return srcEntity;
    }

    public String getTgtEntity() {
        return tgtEntity;
    }

    public WriteoffTemplateTypeEnum getTgtRecordTypeEnum() {
        return tgtRecordTypeEnum;
    }

    public List<FsRecordColumnConfig> getRecordColumnConfigs(){
        List<FsRecordColumnConfig> configs=new ArrayList<>(16);
        // The LinkedHashSet removes the repeated reference left by the double-key map, so each
        // config appears only once.
        configs.addAll(new LinkedHashSet<>(columns.values()));
        return configs;
    }

    public List<FsRecordColumnConfig> getRecordHeadColumnConfigs(){
        List<FsRecordColumnConfig> list = new ArrayList<>(16);
        for (FsRecordColumnConfig config : new LinkedHashSet<>(columns.values())) {
            // Fixed fields are excluded by their simple target name. For example, a head column
            // whose simple name is "billno" is skipped under both template types.
            if (config.tgtFieldIsHead() && !getFilterResultFields().contains(config.getSimpleTargetColumn()) ){
                // Inserting at index 0 moves unit and currency columns ahead of the rest. With
                // unit A seen before currency B, the result starts [B, A, ...].
                if(config.getTgtProp() instanceof UnitProp || config.getTgtProp() instanceof CurrencyProp ) {
                    list.add(0,config);
                }
                else {
                    list.add(config);
                }
            }
        }
        return list;
    }

    public List<FsRecordColumnConfig> getRecordEntryColumnConfigs(){
        List<FsRecordColumnConfig> list = new ArrayList<>(16);
        for (FsRecordColumnConfig config : new LinkedHashSet<>(columns.values())) {
            if (config.tgtFieldIsEntry()&& !getFilterResultFields().contains(config.getSimpleTargetColumn())){
                if(config.getTgtProp() instanceof UnitProp || config.getTgtProp() instanceof CurrencyProp ) {
                    list.add(0,config);
                }
                else {
                    list.add(config);
                }
            }
        }
        return list;
    }

    private Set<String> getFilterResultFields() {
        // Only TEMPLATE_MAIN_ASSIST uses the larger set. Any other value, including null, falls
        // back to filterResultFields.
        if(WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST==tgtRecordTypeEnum) {
            return filterMainAssistFields;
        }
        return filterResultFields;
    }

    /**
     * These static sets are filled once in the static block and shared by every instance; the
     * getter returns them directly.
     */
    private static Set<String> filterResultFields=new HashSet<>();
    private static Set<String> filterMainAssistFields=new HashSet<>();
    static {
        //过滤字段
        filterResultFields.add("wfseq");
        filterResultFields.add("wfnumber");
        filterResultFields.add("createtime");
        filterResultFields.add("creator");
        filterResultFields.add("headwfinfo_tag");
        filterResultFields.add("wfinfo_tag");
        filterResultFields.add("billtype");
        filterResultFields.add("billno");
        filterResultFields.add("billid");
        filterResultFields.add("billentryid");
        filterResultFields.add("qty");

        //过滤字段
        filterMainAssistFields.add("verifyseq");
        filterMainAssistFields.add("createtime");
        filterMainAssistFields.add("creator");
        filterMainAssistFields.add("headwfinfo_tag");
        filterMainAssistFields.add("billtype");
        filterMainAssistFields.add("billno");
        filterMainAssistFields.add("billid");
        filterMainAssistFields.add("billentryid");
        filterMainAssistFields.add("verifybaseqty");
        filterMainAssistFields.add("writeofftypeid");
        filterMainAssistFields.add("e_billtype");
        filterMainAssistFields.add("e_billid");
        filterMainAssistFields.add("e_billentryid");
        filterMainAssistFields.add("e_billno");
        filterMainAssistFields.add("e_verifybaseqty");
        filterMainAssistFields.add("wfinfo_tag");
    }
}
