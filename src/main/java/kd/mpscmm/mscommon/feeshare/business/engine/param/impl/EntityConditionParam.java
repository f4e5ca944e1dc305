/*
 * Wraps the condition strings for one participant entity and turns them into a single bill query
 * filter. The entity key may carry a suffix after "&@&". Only the part before the separator is
 * used as the entity name when building conditions, while the full key is kept as srcEntityKey.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.feeshare.common.helper.ConditionHelper;

public class EntityConditionParam {
    /**
     * The separator contains no regex metacharacters, so String.split treats it literally.
     */
    private final static String SPIT_CHAR = "&@&";
    private final String entity;
    private final String srcEntityKey;
    private final Map<String, String> condtionInfo;

    EntityConditionParam(String entityParamKey, Map<String, String> condtionInfo){
        this.srcEntityKey = entityParamKey;
        // For "bill_a&@&1" the entity is "bill_a"; a key without the separator is used whole.
        this.entity = entityParamKey.split(SPIT_CHAR)[0];
        this.condtionInfo = condtionInfo;
    }

    public String getSrcEntityKey() {
        return this.srcEntityKey;
    }

    public String getEntity() {
        return this.entity;
    }

    public Map<String, String> getCondtionInfo() {
        return condtionInfo;
    }

    /**
     * Starts from the deserialized "pageFilter" and adds each non-empty type condition with and.
     * So the result requires the page filter plus every configured type condition.
     */
    public QFilter getBillFilter(){
        String pageFilter = condtionInfo.get("pageFilter");
        QFilter billFilter = QFilter.fromSerializedString(pageFilter);

        // 核销类别单据过滤条件（满足条件的单据才走自动核销，至少需配置其一）
        String wfTypeFilter = condtionInfo.get("wfTypeFilter");
        String wfTypeCFilter = condtionInfo.get("wfTypeCFilter");
        // Throws KDBizException when both "wfTypeFilter" and "wfTypeCFilter" are empty, so at
        // least one of them must be set.
        if (StringUtils.isEmpty(wfTypeFilter) && StringUtils.isEmpty(wfTypeCFilter)) {
            throw new KDBizException(ResManager.loadKDString("核销类别过滤条件为空不能启用自动核销。", "ManualWorkflowWriteOffEngine_1", "mpscmm-mscommon-writeoff"));
        }
        CRCondition condition = null;
        if(!StringUtils.isEmpty(wfTypeFilter)){
            // Each condition is stored as CRCondition JSON and is converted to a QFilter against
            // this.entity, not against the full key.
            condition = SerializationUtils.fromJsonString(wfTypeFilter, CRCondition.class);
            QFilter wftFilter = ConditionHelper.getQFiltersFromConditon(this.entity, condition);
            billFilter.and(wftFilter);
        }

        CRCondition cCondition = null;
        if(!StringUtils.isEmpty(wfTypeCFilter)){
            cCondition = SerializationUtils.fromJsonString(wfTypeCFilter, CRCondition.class);
            QFilter wftFilter = ConditionHelper.getQFiltersFromConditon(this.entity, cCondition);
            billFilter.and(wftFilter);
        }
        return billFilter;
    }

}
