/*
 * Collects, for each bill entity, the set of field keys that fee-share processing needs and
 * registers every entity/field pair with the execution context's BillFieldInfoManager. doAction
 * reads several sources from the FeeShareConfigManager in a fixed order: fee-share type bill
 * configs with their write-back rules, plugin-supplied fields, record-mapping columns, scheme
 * match rules and share rules, and workflow operate configs. It then adds the rows of the
 * msmod_loadbillfield table for the collected entities. Every source writes into one map keyed by
 * entity, so a later source extends the sets that earlier ones built. The record-mapping pass only
 * extends entities that are already in the map, so it must run after the type and plugin passes.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.feeshare.business.config.manager.FeeShareConfigManager;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareBillOperateConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordMappingConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenomBillMatchConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 单据指定字段读取操作
 */
public class BillSelectFieldLoadAction extends AbstractFeeShareAction {
    /**
     * Each entity's value is a Set, so the same field requested by several configs is stored once;
     * nothing is written to the context until the map is complete.
     */
    protected void doAction() {
        FeeShareConfigManager configManager = getConfigManager();
        // 预处理字段
        Map<String, Set<String>> entityConfigedFields = new HashMap<>(16);
        // 读取业务类型配置字段
        List<FeeShareTypeConfig> allWriteOffTypeConfigs = configManager.getAllFeeShareTypeConfigs();
        for (FeeShareTypeConfig typeConfig : allWriteOffTypeConfigs) {
            List<FeeShareBillConfig> billConfigs = typeConfig.getBillConfigs();
            for (FeeShareBillConfig billConfig : billConfigs) {
                String billType = billConfig.getBillType();
                // Fields are added to the set returned for billType, so bill configs of different
                // types that share an entity accumulate into one set.
                Set<String> needFields = MapUtils.mapGetSetValue(entityConfigedFields, billType);
                // 添加固定字段
                needFields.addAll(addFixFields(billType));
                // The write-off calculation field id is only requested when the bill config has a
                // write-off column config.
                if (billConfig.getWriteOffColumnConfig() != null) {
                    needFields.add(billConfig.getWfCalcFieldIdName());
                }
                // The configured field list is converted through wfTypeQfiterFieldPathDeal against
                // billType before it is merged.
                Set<String> fields = CommonUtils.wfTypeQfiterFieldPathDeal(billType, billConfig.getFieldList());
                needFields.addAll(fields);
                // 添加主体分摊额字段
                if (billConfig.isMainShare()) {
                    // For main-share bills, the main-field calculation plugin declares through
                    // calNeedFields which extra fields it reads, and all of them are loaded.
                    IWriteOffMainFieldCalPlugin fieldCalClass = billConfig.getWriteOffColumnConfig().mainFieldCalClass();
                    List<String> calNeedFields = fieldCalClass.calNeedFields();
                    needFields.addAll(calNeedFields);
                }
            }
            // 添加回写配置字段
            FsWriteBackConfig writeBackConfigById = configManager.getWriteBackConfigById(typeConfig.getId());
            if (writeBackConfigById == null) {
                continue;
            }
            List<FsWriteBackRuleConfig> backRuleConfigs = writeBackConfigById.getBackRuleConfigs();
            for (FsWriteBackRuleConfig writeBackRuleConfig : backRuleConfigs) {
                String sourceBillType = writeBackRuleConfig.getSourceBillType();
                String recordColumn = writeBackRuleConfig.getSourceColumn();
                // The write-back source column is filed under the rule's source bill type, which
                // need not be one of the type's bill entities.
                MapUtils.mapGetSetValue(entityConfigedFields, sourceBillType).add(recordColumn);
            }
        }
        // 插件定制添加字段
        Map<String, Set<String>> prePareFieldMap = FsPluginExtFactory.getPrePareFieldMap(allWriteOffTypeConfigs);
        MapUtils.addSet(entityConfigedFields, prePareFieldMap);
        // 读取数据匹配字段
        Collection<FsRecordMappingConfig> allConfig = configManager.getAllConfig();
        for (FsRecordMappingConfig mappingConfig : allConfig) {
            String srcEntity = mappingConfig.getSrcEntity();
            // A plain get is used here, so a mapping whose source entity no earlier pass
            // registered is skipped and adds no new entity.
            Set<String> needFields = entityConfigedFields.get(srcEntity);
            if (needFields == null) {
                continue;
            }
            List<FsRecordColumnConfig> recordColumnConfigs = mappingConfig.getRecordColumnConfigs();
            for (FsRecordColumnConfig columnConifg : recordColumnConfigs) {
                // A select value of "0" takes the source column directly; any other value is
                // treated as a formula expression.
                if ("0".equals(columnConifg.getSelectValue())) {
                    // 源表字段
                    needFields.add(columnConifg.getSourceColumn());
                    continue;
                }
                // 自定义公式取值
                if ("curdata".equals(columnConifg.getExpression())) {
                    // 特殊字段, 跳过
                    continue;
                }
                // Each variable referenced by the formula becomes a field of the source entity
                // after path conversion.
                BOSExpression expr = new BOSExpression(columnConifg.getExpression());
                Set<String> fields = CommonUtils.wfTypeQfiterFieldPathDeal(srcEntity, expr.getVars());
                needFields.addAll(fields);
            }
        }
        // 读取分摊方案配置字段
        List<FsSchemeConfig> allSchemeConfigs = configManager.getAllSchemeConfigs();
        for (FsSchemeConfig schemeConfig : allSchemeConfigs) {
            // 数据匹配方案字段
            FsMatchRuleConfig matchRuleConfig = configManager.getMatchRuleConfigBySchemeId(schemeConfig.getId(),schemeConfig.getFeeShareTypeId());
            if(null != matchRuleConfig) {
                List<FsMatchRelationConfig> relationConfigs = matchRuleConfig.getRelationConfigs();
                for(FsMatchRelationConfig matchRelationConfig : relationConfigs) {
                    // Each relation feeds two entities: the source-side keys go to the source bill
                    // type and the target-side keys go to the target bill type.
                    Set<String> srcEntityField = MapUtils.mapGetSetValue(entityConfigedFields, matchRelationConfig.getSrcBillType());
                    Set<String> tgtEntityField = MapUtils.mapGetSetValue(entityConfigedFields, matchRelationConfig.getTargetBillType());

                    List<FsMatchConditionConfig> matchConfigs = matchRelationConfig.getMatchConditionConfigs();
                    for(FsMatchConditionConfig config : matchConfigs) {
                        // 源头字段
                        IDataEntityProperty srcPropType = config.getSrcPropType();
                        // A condition side with no property type adds nothing for that side.
                        if(null != srcPropType) {
                            String srcBillFieldKey = config.getSrcBillFieldKey();
                            srcEntityField.add(srcBillFieldKey);
                            // When the property is matched by master id, the key with ".masterid"
                            // appended is also loaded; for example, the field "material" also adds
                            // "material.masterid".
                            if (MatcherUtil.isUseMasterid(srcPropType)) {
                                srcEntityField.add(srcBillFieldKey + ".masterid");
                            }
                        }
                        // 目标字段
                        IDataEntityProperty tgtPropType = config.getTgtPropType();
                        if(null != tgtPropType) {
                            String targetBillFieldKey = config.getTargetBillFieldKey();
                            tgtEntityField.add(targetBillFieldKey);
                            if (MatcherUtil.isUseMasterid(tgtPropType)) {
                                tgtEntityField.add(targetBillFieldKey + ".masterid");
                            }
                        }
                    }
                }
            }
            // 分摊规则字段
            Long shareRuleId = schemeConfig.getShareRuleId();
            // Schemes without a share rule id skip this step; when an id is present, the share
            // rule config is fetched by that id.
            if (shareRuleId != null) {
                ShareRuleConfig shareRuleConfig = configManager.getShareRuleConfigById(shareRuleId);
                List<ShareRuleBillConfig> shareBillConfigs = shareRuleConfig.getShareBillConfigs();
                for (ShareRuleBillConfig shareRuleBillConfig : shareBillConfigs) {
                    // 单据指定字段
                    String shareBillEntity = shareRuleBillConfig.getBillType();
                    // The share-rule bill's own field list is filed under its bill type after path
                    // conversion.
                    MapUtils.mapGetSetValue(entityConfigedFields, shareBillEntity)
                            .addAll(CommonUtils.wfTypeQfiterFieldPathDeal(shareBillEntity, shareRuleBillConfig.getFieldList()));

                    // 分子需要字段
                    NumeratorConfig numerator = shareRuleBillConfig.getNumerator();
                    // Numerator fields are filed under the numerator's billEntity, which can
                    // differ from the share-rule bill type.
                    String billEntity = numerator.getBillEntity();
                    Set<String> numNeedFields = MapUtils.mapGetSetValue(entityConfigedFields, billEntity);
                    numNeedFields.addAll(numerator.getFieldList());

                    // 业务操作字段 及 主体分配额计算字段需要字段
                    FsFieldInfo wfFieldInfo = numerator.getWfFieldInfo();
                    String wfCalcFieldIdName = wfFieldInfo.getWfCalcFieldIdName();
                    // The numerator's write-off calculation field and the fields its main-field
                    // calculation plugin needs are loaded on the numerator entity.
                    numNeedFields.add(wfCalcFieldIdName);
                    List<String> mainFields = wfFieldInfo.getMainFieldCalClass().calNeedFields();
                    numNeedFields.addAll(mainFields);
                    // 分母需要字段
                    DenomBillMatchConfig denomMatchConfigs = shareRuleBillConfig.getDenomMatchConfigs();
                    // Denominator source fields are added to the numerator entity's set, not to a
                    // separate entity.
                    if(null != denomMatchConfigs) {
                        List<String> srcFields = denomMatchConfigs.getSrcConfigs();
                        numNeedFields.addAll(srcFields);
                    }
                }
            }
        }

        // 工作流分摊单据信息
        List<FlowFeeShareConfig> allWorkflowScheme = getConfigManager().getAllWorkflowScheme();
        for (FlowFeeShareConfig wfSchemeConfig : allWorkflowScheme) {
            List<FlowFeeShareBillOperateConfig> operateConfigs = wfSchemeConfig.getOperateConfigs();
            for (FlowFeeShareBillOperateConfig opConfig : operateConfigs) {
                String billType = opConfig.getBillType();
                // Each workflow operate config adds its converted field list to its own bill type.
                Set<String> needFields = MapUtils.mapGetSetValue(entityConfigedFields, billType);
                Set<String> fields = CommonUtils.wfTypeQfiterFieldPathDeal(billType, opConfig.getFieldList());
                needFields.addAll(fields);
            }
        }

        // 单据字段加载方案
        DynamicObjectCollection billFieldInfos = QueryServiceHelper.query("msmod_loadbillfield",
                "billentity, entryentity.fieldkey,entryentity.reffield",
                new QFilter("billentity", "in", entityConfigedFields.keySet()).toArray());

        for (DynamicObject fieldConfig : billFieldInfos) {
            String billEntity = fieldConfig.getString("billentity");
            String fieldKey = fieldConfig.getString("entryentity.fieldkey");
            // Field keys from the load table are always added, even for entities whose field set
            // came only from this table.
            Set<String> configFields = MapUtils.mapGetSetValue(entityConfigedFields, billEntity);
            configFields.add(fieldKey);

            String reffield = fieldConfig.getString("entryentity.reffield");
            // reffield is a comma-separated list of sub-fields under fieldKey; for example,
            // fieldKey "customer" with reffield "name,number" adds "customer.name" and
            // "customer.number".
            if (StringUtils.isNotEmpty(reffield)) {
                String[] reffields = reffield.split(",");
                for (String field : reffields) {
                    configFields.add(fieldKey + "." + field);
                }
            }
        }
        //添加指定字段的字段列表
        BillFieldInfoManager billFieldInfo = this.getExecuteContext().getBillFieldInfo();
        for (Map.Entry<String, Set<String>> entityConfigField : entityConfigedFields.entrySet()) {
            String entity = entityConfigField.getKey();
            Set<String> fields = entityConfigField.getValue();
            for (String field : fields) {
                billFieldInfo.addFullFieldKey(entity, field);
            }
        }
    }

    /**
     * 添加固定字段
     * @param billEntity 实体
     */
    private Set<String> addFixFields(String billEntity) {
        // The returned set is new on each call, and the caller merges it into the entity's
        // accumulated set.
        Set<String> fileds = new HashSet<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty orgPro = allFields.get("org");
        // org is included only when the entity has an "org" field whose parent is a
        // BillEntityType, so an org field that belongs to an entry is not added.
        if (orgPro != null && orgPro.getParent() != null && orgPro.getParent() instanceof BillEntityType) {
            fileds.add("org");
        }
        // 添加以下固定字段
        fileds.add("id");
        fileds.add("billno");
        return fileds;
    }

}
