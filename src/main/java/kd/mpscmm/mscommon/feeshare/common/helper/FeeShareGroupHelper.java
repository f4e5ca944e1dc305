/*
 * Sorts fee share objects into match groups for allocation. getMatchedObjAndRemove first pulls
 * from a working collection the objects that pass a config's ordinary and high conditions.
 * groupByMatchRule then buckets these objects by a key. The key is built from the source field
 * values of the first match relation for the bill alias, plus any values returned by the match
 * plugin. splitByShareRule can then clone each group once for each share rule bill config that its
 * objects resolve to. A flow-config overload tags the resulting groups with the node's workflow
 * config.
 */
package kd.mpscmm.mscommon.feeshare.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.AbstractFSCondtionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FlowFeeShareBillOperateConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsGroupKeyResponse;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsLargeTextValue;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分摊组工具类
 */
public class FeeShareGroupHelper {

    /**
     * 获取符合条件的所有对象，同时在原分摊对象集合中进行移除(分摊方案)
     *
     * @param billOperateConfig 过滤条件配置
     * @param objs              分摊对象集合
     * @return 符合条件的分摊对象集合
     */
    public static List<FeeShareObject> getMatchedObjAndRemove(AbstractFSCondtionConfig billOperateConfig, Collection<FeeShareObject> objs) {
        // Matched objects are removed from the caller's collection through its iterator, so the
        // collection must support removal. Calling this again with another config sees only the
        // objects left over.
        List<FeeShareObject> matchedObjs = new ArrayList<>(16);
        Iterator<FeeShareObject> iterator = objs.iterator();
        while (iterator.hasNext()) {
            FeeShareObject fsObject = iterator.next();
            // The high condition is checked only when the ordinary condition passes.
            if (billOperateConfig.checkCondtion(fsObject.getFeeShareObjectBase()) && billOperateConfig.checkHighCondtion(fsObject.getFeeShareObjectBase())) {
                matchedObjs.add(fsObject);
                iterator.remove();
            }
        }
        return matchedObjs;
    }


    public static List<FeeShareMatchGroup> groupByMatchRule(FlowFeeShareBillOperateConfig schemeContextConfig,
                                                            FeeShareTypeConfig typeConfig,
                                                            FeeShareBillConfig billTypeConfig,
                                                            FsSchemeConfig schemeConfig,
                                                            FsMatchRuleConfig matchRuleConfig,
                                                            List<FeeShareObject> writeOffObjects,
                                                            PluginFactory pf) {

        // Groups are built first and then each one is stamped with the same flow config, so every
        // group from this call points to one shared config object.
        List<FeeShareMatchGroup> groups = groupByMatchRule(typeConfig, billTypeConfig, schemeConfig, matchRuleConfig, writeOffObjects, pf);
        // 记录当前节点的流程配置信息
        for (FeeShareMatchGroup matchGroup : groups) {
            matchGroup.setWfFlowConfig(schemeContextConfig);
        }
        return groups;

    }

    public static List<FeeShareMatchGroup> groupByMatchRule(FeeShareTypeConfig typeConfig,
                                                            FeeShareBillConfig billTypeConfig,
                                                            FsSchemeConfig schemeConfig,
                                                            FsMatchRuleConfig matchRuleConfig,
                                                            List<FeeShareObject> feeShareObjects,
                                                            PluginFactory pf
    ) {
        String alias = billTypeConfig.getBillAlias();

        // With no match rule, every object goes into one group, and the caller's list itself is
        // handed over rather than a copy.
        if (matchRuleConfig == null) {
            FeeShareMatchGroup writeOffMatchGroup = FeeShareMatchGroup.build(typeConfig, billTypeConfig, schemeConfig, feeShareObjects);
            return Collections.singletonList(writeOffMatchGroup);
        }

        Map<String, FeeShareMatchGroup> writeOffMatchGroupMap = new HashMap<>(16);

        // 取第一条行规则作为分组依据
        FsMatchRelationConfig matchConditionConfig = matchRuleConfig.getFristByPromoter(alias);
        if (matchConditionConfig == null) {
            throw new KDBizException(ResManager.loadKDString("匹配关系不能为空。", "MatchRuleSaveValidatorDataRepeat_0", "mpscmm-mscommon-writeoff",
                    new Object[]{}));
        }

        // 支持字段组配置
        List<FsMatchConditionConfig> srcFieldList = matchConditionConfig.getMatchConditionConfigs();


        //对当前分摊对象进行分组
        for (FeeShareObject writeOffObject : feeShareObjects) {
            // A fresh list gathers this object's match values. It becomes the group's match keys
            // only if this object is the first one with its key.
            List<Object> matchKeys = new ArrayList<>(16);
            FsGroupKeyResponse groupKeyResponse = getGroupKey(writeOffObject, srcFieldList, matchKeys, matchRuleConfig, pf);
            String groupKey = groupKeyResponse.getGroupKey();

            FeeShareMatchGroup writeOffMatchGroup = writeOffMatchGroupMap.get(groupKey);
            if (writeOffMatchGroup == null) {
                // A new group starts with an empty list and is filled as objects with the same key
                // arrive.
                writeOffMatchGroup = FeeShareMatchGroup.build(typeConfig, billTypeConfig, schemeConfig, new ArrayList<>(0));
                writeOffMatchGroup.setMatchKeys(matchKeys);
                writeOffMatchGroup.setGroupKey(groupKey);
                writeOffMatchGroupMap.put(groupKey, writeOffMatchGroup);
            }
            writeOffMatchGroup.getFeeShareObjects().add(writeOffObject);
        }
        // The groups come from a HashMap, so their order does not follow the order of the input
        // objects.
        return new ArrayList<>(writeOffMatchGroupMap.values());
    }

    private static FsGroupKeyResponse getGroupKey(FeeShareObject feeShareObject,
                                                  List<FsMatchConditionConfig> srcFieldList,
                                                  List<Object> params,
                                                  FsMatchRuleConfig matchRuleConfig,
                                                  PluginFactory pf) {
        StringBuilder builder = new StringBuilder();

        FsGroupKeyResponse response = new FsGroupKeyResponse();

        // The bill entity type is read for each object so that the payables-only rule below can
        // check the entity name.
        BillEntityType dataEntityType = (BillEntityType) MetadataServiceHelper.getDataEntityType(feeShareObject.getBillEntityName());

        for (FsMatchConditionConfig fieldConfig : srcFieldList) {
            Object fieldValue = getFieldValue(fieldConfig, feeShareObject.getFeeShareObjectBase());

            String field = fieldConfig.getSrcBillFieldKey();
            // For "ap_finapbill", the source bill id and entry id fields arrive as strings and
            // must be cast to String. "123" becomes 123L, and an empty string becomes 0L. Only the
            // match keys get the converted value; the group key text still uses the original
            // string.
            boolean isApField = "ap_finapbill".equals(dataEntityType.getName()) && fieldValue != null
                    && ("detailentry.e_sourcebillid".equals(field)
                    || "detailentry.e_sourcebillentryid".equals(field));

            // 应付特殊逻辑
            if (isApField) {
                if (StringUtils.isEmpty((String) fieldValue)) {
                    params.add(0L);
                } else {
                    params.add(Long.parseLong((String) fieldValue));
                }
            } else {
                params.add(fieldValue);
            }

            // Each field adds a piece to the key. A base data object adds its primary key, and an
            // array adds the list of its elements' keys. Most pieces end with "#@#". For example,
            // a customer with key 100 and a field with "A" give "100#@#A#@#".
            if (fieldValue instanceof DynamicObject) {
                builder.append(((DynamicObject) fieldValue).getPkValue()).append("#@#");
            } else if (fieldValue instanceof Object[]) {
                // 组合字段-多选基础资料
                List<Object> collect = Arrays.stream((Object[]) fieldValue).map(n -> {
                    if (n instanceof DynamicObject) {
                        return ((DynamicObject) n).getPkValue();
                    } else {
                        return n;
                    }
                }).collect(Collectors.toList());
                builder.append(collect).append("#@#");
            } else if (fieldValue instanceof FsLargeTextValue) {
                // A large text value adds its key, with no separator after it.
                builder.append(((FsLargeTextValue) fieldValue).getKey());
            } else {
                builder.append(fieldValue).append("#@#");
            }
        }

        // Plugin match values are added to both the match keys and the key text. For example, "X"
        // turns "100#@#A#@#X" into the group key, so plugin values can split groups further.
        List<MatchPluginResult> responses = pf.createMatchPluginProxy(feeShareObject.getTypeConfig(), matchRuleConfig).matchCondition(feeShareObject);
        if (CollectionUtils.isNotEmpty(responses)) {
            for (MatchPluginResult plugin : responses) {
                params.add(plugin.getMatchValue());
                builder.append(plugin.getMatchValue());
                response.addPluginConditionName(plugin.getMatchName());
            }
        }

        // Plugin condition names are collected on the response, but callers here only read the
        // group key.
        response.setGroupKey(builder.toString());
        return response;
    }

    private static Object getFieldValue(FsMatchConditionConfig field, FeeShareObjectBase writeOffObject) {
        // The value is read by the source field key, so a large text field is wrapped from its
        // string form; a null value becomes the text "null".
        Object value = writeOffObject.getValue(field.getSrcBillFieldKey());
        // 长文本
        if (field.isLargeText()) {
            value = FsLargeTextValue.create(String.valueOf(value));
        }
        IDataEntityProperty srcPropType = field.getSrcPropType();
        // Item class fields return early, so the master id swap below never applies to them.
        if (srcPropType instanceof ItemClassProp) {
            return value;
        }
        if (MatcherUtil.isUseMasterid(srcPropType)) {
            // When master ids are used, the value is read again from "<key>.masterid". This
            // replaces the value read above, including any large text wrapper.
            String fieldKey = field.getSrcBillFieldKey() + ".masterid";
            value = writeOffObject.getValue(fieldKey);
        }
        return value;
    }

    public static List<FeeShareMatchGroup> splitByShareRule(List<FeeShareMatchGroup> writeOffMatchGroups, ShareRuleConfig shareRuleConfig) {
        // 将分摊组按照分摊规则单据配置进行拆分
        List<FeeShareMatchGroup> result = new ArrayList<>(16);

        for (FeeShareMatchGroup writeOffMatchGroup : writeOffMatchGroups) {
            // Buckets are keyed by the share rule bill config id, and each input group gets its
            // own buckets.
            Map<Long, List<FeeShareObject>> splitByShareRule = new HashMap<>(16);
            List<FeeShareObject> writeOffObjects = writeOffMatchGroup.getFeeShareObjects();
            for (FeeShareObject writeOffObj : writeOffObjects) {
                ShareRuleBillConfig shareBillConifg = shareRuleConfig.getShareBillConifg(writeOffObj);
                // Objects with no share rule bill config are left out of the result, and a group
                // where none of the objects have one produces no output group.
                if (shareBillConifg == null) {
                    continue;
                }
                List<FeeShareObject> objList = MapUtils.mapGetListValue(splitByShareRule, (Long) shareBillConifg.getObjId());
                objList.add(writeOffObj);
            }

            for (Map.Entry<Long, List<FeeShareObject>> shareObjects : splitByShareRule.entrySet()) {
                // Each bucket gets a clone of the original group, which is filled with that
                // bucket's objects and tied to the config for that id.
                FeeShareMatchGroup doClone = writeOffMatchGroup.doClone();
                doClone.addFeeShareObjects(shareObjects.getValue());
                doClone.setShareRuleBillConfig(shareRuleConfig, shareRuleConfig.getShareBillConfig(shareObjects.getKey()));
                result.add(doClone);
            }
        }

        return result;
    }

}
