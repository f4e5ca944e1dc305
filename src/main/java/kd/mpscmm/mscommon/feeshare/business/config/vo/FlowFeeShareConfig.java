/*
 * Builds a workflow fee-share setting from a scheme-set record. It keeps only the bill rows whose
 * bill type equals the requesting entity and whose operation list contains the current operation
 * key. In each kept row, scheme rows whose scheme is not enabled are removed before the row is
 * stored. Callers later narrow the kept rows again by bill alias and operation.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程分摊设置（msmod_schemeset）：本次请求单据及操作对应的单据配置行（msmod_scheme_bill）
 */
public class FlowFeeShareConfig extends AbstractObjToFSTypeConfig {

    private final List<FlowFeeShareBillOperateConfig> operateConfigs = new ArrayList<>(8);

    private FlowFeeShareConfig(DynamicObject obj) {
        super(obj);
    }

    public static FlowFeeShareConfig build(DynamicObject schemeSet, String operationKey, String reqBillEntity) {
        FlowFeeShareConfig config = new FlowFeeShareConfig(schemeSet);
        for (DynamicObject billOperate : schemeSet.getDynamicObjectCollection("msmod_scheme_bill")) {
            FlowFeeShareBillOperateConfig operateConfig = FlowFeeShareBillOperateConfig.build(billOperate);
            // Rows for other bills or other operations are dropped entirely; for a kept row, the
            // removeIf below edits that row's own scheme list in place, so the list must be
            // mutable.
            if (reqBillEntity.equals(operateConfig.getBillType()) && operateConfig.getWfOpList().contains(operationKey)) {
                // 停用的方案不参与分摊（配置加载只取启用的方案）
                operateConfig.getSchemeContextConfigs().removeIf(
                        c -> !c.getObj().getDynamicObject("sub_wf_scheme").getBoolean("enable"));
                config.operateConfigs.add(operateConfig);
            }
        }
        return config;
    }

    /**
     * Supplies "writeofftype" as the field key for the superclass hook.
     */
    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    public List<FlowFeeShareBillOperateConfig> getOperateConfigs() {
        return operateConfigs;
    }

    /**
     * Filters by bill alias rather than bill type, and returns a new list on each call; a row with
     * a null alias throws NullPointerException.
     */
    public List<FlowFeeShareBillOperateConfig> getBillOperateConfigByOper(String billAlias, String op) {
        return operateConfigs.stream()
                .filter(n -> n.getBillTypeAlias().equals(billAlias) && n.getWfOpList().contains(op))
                .collect(Collectors.toList());
    }
}
