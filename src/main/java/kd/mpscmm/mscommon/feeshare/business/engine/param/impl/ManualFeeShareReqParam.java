/*
 * Manual request variant that adds the user's per-participant share amounts to the common manual
 * inputs.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ManualFeeShareReqParam extends  AbstractManualReqParam{

    /**
     * Each map pairs a key of type Object with a BigDecimal value, and there is one map per entry
     * in the list.
     */
    private List<Map<Object, BigDecimal>> curMainFieldValueMaps;

    /**
     * @param wfTypeId
     * @param schemaMap
     * @param wfDate
     * @param curMainFieldValueMaps 参与对象分摊信息
     * @param params
     */
    public ManualFeeShareReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params){
        super(wfTypeId, schemaMap, wfDate, params);
        this.curMainFieldValueMaps = curMainFieldValueMaps;
    }

    public List<Map<Object, BigDecimal>> getCurMainFieldValueMaps() {
        return curMainFieldValueMaps;
    }
}
