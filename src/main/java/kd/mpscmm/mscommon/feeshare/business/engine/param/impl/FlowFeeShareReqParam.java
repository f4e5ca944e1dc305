/*
 * Holds a flow-triggered fee-share request: the requesting bill's entity name, the ids of the
 * requesting bills and the operation key. All three are set once in the constructor and exposed
 * through getters only.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;

public class FlowFeeShareReqParam implements IFeeShareReqParam {
    private final String reqbillEntity;
    /**
     * The list reference is stored as given, without a copy.
     */
    private final List<Object> reqbillIds;
    private final String operationKey;

    public FlowFeeShareReqParam(String reqbillEntity, List<Object> reqbillIds, String operationKey){
        this.reqbillEntity = reqbillEntity;
        this.reqbillIds = reqbillIds;
        this.operationKey = operationKey;
    }

    public String getReqbillEntity() {
        return reqbillEntity;
    }

    public List<Object> getReqbillIds() {
        return reqbillIds;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
