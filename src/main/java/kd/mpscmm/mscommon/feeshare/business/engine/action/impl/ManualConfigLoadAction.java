/*
 * Loads the base configuration a manual fee share request needs into the config manager. That
 * means the enabled fee share type named by the request, the field mapping configs that type
 * refers to, and the enabled scheme named in the request's schema map. Each is a cache query, and
 * a type or scheme that is missing or disabled is not registered, so later steps find nothing for
 * it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsRecordMappingConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareAction;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;

/**
 * <p> 加载一些基础配置 </p>
 */
public class ManualConfigLoadAction extends AbstractFeeShareAction {
    @Override
    protected void doAction() {
        // The cast requires the request param to be an AbstractManualReqParam subtype.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();
        // 加载手工拆分 核销类型标识
        Long wfTypeId = reqParam.getWfTypeId();
        // 过滤有效的核销类型
        QFilter writeOffTypefilter = new QFilter("id", "=", wfTypeId)
                .and("enable", "=", Boolean.TRUE);
        DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(
                "msmod_writeofftype", writeOffTypefilter.toArray());
        // 收集所有标准映射关系ids 统一加载
        Set<Long> recordMappingIds = new HashSet<>(16);
        if (writeOffObj != null) {
            FeeShareTypeConfig fstypeConfig = FeeShareTypeConfig.build(
                    writeOffObj, getExecuteContext().getWfParam());
            getConfigManager().addFeeShareTypeConfig(fstypeConfig);
            recordMappingIds.addAll(fstypeConfig.getRecordMappingIdByWfType());
        }
        // 加载标准映射
        QFilter mappingFilter = new QFilter("id", "in", recordMappingIds);
        Map<Object, DynamicObject> allRecordMappingObjs = BusinessDataServiceHelper.loadFromCache(
                "sbs_billfieldmapping", mappingFilter.toArray());
        // Each mapping row becomes its own record mapping config.
        for (DynamicObject mapping : allRecordMappingObjs.values()) {
            FsRecordMappingConfig rmConfig
                    = FsRecordMappingConfig.build(mapping);
            getConfigManager().addRecordMappingConfig(rmConfig);
        }
        // 加载核销调度方案配置
        Long schemeId = (Long) reqParam.getSchemaMap().get("sub_wf_scheme");
        QFilter schemeFilter = new QFilter("id", "=", schemeId)
                .and("enable", "=", Boolean.TRUE);
        DynamicObject schemeEntity = BusinessDataServiceHelper.loadSingleFromCache(
                "msmod_scheme", schemeFilter.toArray());
        if (schemeEntity != null) {
            FsSchemeConfig schemeConfig = FsSchemeConfig.build(schemeEntity);
            getConfigManager().addSchemeContextConfig(schemeConfig);
        }
    }
}
