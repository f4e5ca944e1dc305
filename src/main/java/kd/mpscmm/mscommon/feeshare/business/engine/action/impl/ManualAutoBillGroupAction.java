/*
 * Builds the manual fee share groups for a request that carries filter conditions per bill rather
 * than selected entries. It resolves the fee share type from the request's type id and pairs each
 * of that type's bill configs with the conditions stored under its object id. Each pair becomes a
 * group filtered by those conditions and capped by the maximum bill count from the parameters.
 * Every group shares the scheme config found by the request's scheme id together with the type id.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareAutoManualEntiy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareManualGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.ManualAutoFeeShareReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;

/**
 * <p>按条件构建手工拆分的单据分组。
 */
public class ManualAutoBillGroupAction extends AbstractManualBillGroupAction {

    @Override
    protected List<FeeShareManualGroup> getManuBillGroup() {
        FeeShareExecuteContext executeContext = getExecuteContext();
        Integer maxHandleBillSize = getExecuteContext()
                .getWfParam().getMaxHandleBillSize();
        ManualAutoFeeShareReqParam reqParam = (ManualAutoFeeShareReqParam) executeContext.getReqParam();
        FeeShareTypeConfig writeOffTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());

        List<FeeShareAutoManualEntiy> autoManualEntitys = buildAutoManualEntity(reqParam, writeOffTypeConfig);
        List<FeeShareManualGroup> writeOffManualGroups = new ArrayList<>(autoManualEntitys.size());
        int i = 0;
        for (FeeShareAutoManualEntiy wfAutoManualEntity : autoManualEntitys) {
            FeeShareBillConfig writeOffBillConfig = wfAutoManualEntity.getBillConfig();
            List<IWFFilter> billFilter = wfAutoManualEntity.getQFilter();
            long schemeId = reqParam.getSchemeId();
            // The lookup uses the same scheme and type ids on every pass, so all groups receive
            // the same scheme config.
            FsSchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeId, writeOffTypeConfig.getId());
            FeeShareManualGroup feeShareManualGroup = FeeShareManualGroup.build(
                    writeOffTypeConfig, writeOffBillConfig, schemeConfig, executeContext.getBillDataSource());
            feeShareManualGroup.setFilter(billFilter, maxHandleBillSize);
            // Only the group built from the first bill config gets its fee share object
            // initialised; the counter exists just to spot that first pass.
            if (i == 0) {
                feeShareManualGroup.initFeeShareObject();
            }
            writeOffManualGroups.add(feeShareManualGroup);
            i++;
        }
        return writeOffManualGroups;
    }


    private List<FeeShareAutoManualEntiy> buildAutoManualEntity(
            ManualAutoFeeShareReqParam reqParam, FeeShareTypeConfig writeOffTypeConfig) {
        Map<String, Map<String, String>> conditionsMap = reqParam.getConditionsMap();
        List<FeeShareAutoManualEntiy> autoManualList = new ArrayList<>(16);
        for (FeeShareBillConfig billConfig : writeOffTypeConfig.getBillConfigs()) {
            // Conditions are keyed by the bill config's object id as a string; a bill with no
            // entry gets a null condition map but still yields an entity and therefore a group.
            Map<String, String> conditionMap = conditionsMap.get(String.valueOf(billConfig.getObjId()));
            autoManualList.add(new FeeShareAutoManualEntiy(billConfig, conditionMap));
        }
        return autoManualList;
    }
}
