/*
 * Builds the manual fee share groups from the entries a user selected, one group per value map in
 * the request. Each map is paired with the bill config at the same index of the fee share type,
 * and the main field key is derived from the entry's configured field. Each group is filtered to
 * rows whose key lies in its map's key set, capped by the maximum bill count. Only the first group
 * receives the value map and an initialised fee share object.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualEntity;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualFeeShareReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>按所选分录构建手工拆分的单据分组。
 */
public class ManualBillGroupAction extends AbstractManualBillGroupAction {
    /**
     * Value-source codes found after the separator: B and C both point the main field at the
     * bill's calculated id field, while A uses the named field directly.
     */
    public static final String WFFIELD_FORMULA = "B";
    public static final String WFFIELD_PLUGIN = "C";
    public static final String SPIT = "@@";

    @Override
    protected boolean isSkipAction() {
        // Building groups needs the type config looked up by the request, so nothing is done when
        // no type config has been loaded.
        return super.isSkipAction()
                || CollectionUtils.isEmpty(getConfigManager().getAllFeeShareTypeConfigs());
    }

    @Override
    protected List<FeeShareManualGroup> getManuBillGroup() {
        FeeShareExecuteContext executeContext = getExecuteContext();
        Integer maxHandleBillSize = executeContext.getWfParam().getMaxHandleBillSize();
        ManualFeeShareReqParam reqParam = (ManualFeeShareReqParam) executeContext.getReqParam();
        FeeShareTypeConfig writeOffTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
        FsSchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(
                reqParam.getSchemeId(), writeOffTypeConfig.getId());
        List<FeeShareManualGroup> groups = new ArrayList<>(16);

        List<FeeShareManualEntity> manualEntity = buildManualEntity(reqParam, writeOffTypeConfig);
        int i = 0;
        for (FeeShareManualEntity writeOffManualEntity : manualEntity) {
            FeeShareBillConfig billConfig = writeOffManualEntity.getBillConfig();
            FeeShareManualGroup writeOffManualGroup = FeeShareManualGroup.build(
                    writeOffTypeConfig, billConfig, schemeConfig, executeContext.getBillDataSource());
            String billEntryIdKey = writeOffManualEntity.getMainFieldIdKey();
            String entityName = billConfig.getBillType();
            Map<Object, BigDecimal> curMainFieldValueMap = writeOffManualEntity.getCurMainFieldValueMap();
            // An in filter over the value map's keys on the entry id field, so a map with keys 101
            // and 102 restricts the group to those two rows.
            writeOffManualGroup.setFilter(Collections.singletonList(
                    FilterFactory.create(entityName, billEntryIdKey, "in", curMainFieldValueMap.keySet())), maxHandleBillSize);
            // Later groups get neither the value map nor fee share object initialisation.
            if (i == 0) {
                writeOffManualGroup.setCurMainFieldValueMap(curMainFieldValueMap);
                writeOffManualGroup.initFeeShareObject();
            }
            groups.add(writeOffManualGroup);
            i++;
        }
        return groups;
    }

    private List<FeeShareManualEntity> buildManualEntity(
            ManualFeeShareReqParam reqParam, FeeShareTypeConfig writeOffTypeConfig) {
        List<FeeShareManualEntity> entitys = new ArrayList<>(16);
        List<Map<Object, BigDecimal>> curMainFieldValueMaps = reqParam.getCurMainFieldValueMaps();
        Map<Object, Object> entryMap = (Map<Object, Object>) reqParam.getParams().get("entry");
        Map<String, String> mainFieldKey = (Map<String, String>) reqParam.getParams().get("entrywfmainfieldmap");
        // The loop runs over the value maps, so the i-th map pairs with the i-th bill config; the
        // request may carry at most as many maps as the type has bill configs.
        for (int i = 0; i < curMainFieldValueMaps.size(); i++) {
            FeeShareBillConfig writeOffBillConfig = writeOffTypeConfig.getBillConfigs().get(i);
            Map<Object, BigDecimal> curMainFieldValueMap = curMainFieldValueMaps.get(i);
            FeeShareManualEntity entity = new FeeShareManualEntity(writeOffBillConfig, curMainFieldValueMap);
            // The entry map is read with the boxed index i to get the key for the main field map;
            // when nothing is configured, the entity's main field key is not set here.
            String fieldKey = mainFieldKey.get(entryMap.get(i));
            if (null != fieldKey) {
                // 格式：字段标识@@取值方式
                String[] split = fieldKey.split(SPIT);
                String wfMainField = split[0];
                String wfMainFieldMethod = split[1];
                // A code other than A, B or C also leaves the main field key unset.
                if ("A".equals(wfMainFieldMethod)) {
                    entity.setMainFieldKey(wfMainField);
                } else if (WFFIELD_FORMULA.equals(wfMainFieldMethod)
                        || WFFIELD_PLUGIN.equals(wfMainFieldMethod)) {
                    String wfCalcFieldIdName = entity.getBillConfig().getWfCalcFieldIdName();
                    entity.setMainFieldKey(wfCalcFieldIdName);
                }
            }
            entitys.add(entity);
        }
        return entitys;
    }
}
