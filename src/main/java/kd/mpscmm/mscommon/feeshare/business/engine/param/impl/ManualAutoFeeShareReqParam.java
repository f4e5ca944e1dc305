/*
 * Manual request variant that adds per-participant share conditions to the common manual inputs.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import java.util.Date;
import java.util.Map;

public class ManualAutoFeeShareReqParam extends AbstractManualReqParam{
    /**
     * Maps each participant key to its condition strings, the same map shape that
     * EntityConditionParam reads as its condtionInfo.
     */
    private Map<String, Map<String, String>> conditionsMap;

    /**
     * @param wfTypeId
     * @param schemaMap
     * @param wfDate
     * @param params
     * @param conditionsMap 参与对象分摊条件
     */
    public ManualAutoFeeShareReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
        Map<String, Object> params, Map<String, Map<String, String>> conditionsMap){
        super(wfTypeId, schemaMap, wfDate, params);
        this.conditionsMap = conditionsMap;
    }

    public Map<String, Map<String, String>> getConditionsMap() {
        return conditionsMap;
    }
}
