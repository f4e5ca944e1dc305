/*
 * Holds the inputs shared by manual fee-share requests: type id, scheme map, date and free-form
 * params. The constructor also derives the scheme id from the scheme map. schemaMap must not be
 * null at construction, and its "sub_wf_scheme" value must be a Long or absent; any other type
 * fails the cast.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import java.util.Date;
import java.util.Map;

import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;

public abstract class AbstractManualReqParam implements IFeeShareReqParam {
    private Long wfTypeId;
    private Map<String, Object> schemaMap;
    private Date wfDate;
    private Long schemeId;
    /**
     * 参数
     */
    private Map<String, Object> params;

    public AbstractManualReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params){
        this.wfTypeId = wfTypeId;
        this.schemaMap = schemaMap;
        this.wfDate = wfDate;
        this.params = params;
        // initConfig runs after the fields are assigned because it reads schemaMap.
        this.initConfig();
    }

    private void initConfig(){
        this.schemeId = (Long)schemaMap.get("sub_wf_scheme");
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public Map<String, Object> getSchemaMap() {
        return schemaMap;
    }

    public Date getWfDate() {
        return wfDate;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * params is the only field that can be replaced after construction.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
